/*
 * Renders "TYPE::text" list entries and checks that the prefix is stripped from the shown text.
 * INF, WRN and ERR each get their own icon. Only ERR is drawn in red, and an unknown prefix such
 * as XYZ reuses the error icon.
 */
package norvora.util.tools.fileedit.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

class DisplayItemRendererTest {

  private final DisplayItemRenderer renderer = new DisplayItemRenderer();

  private JLabel render(String value) {
    // The renderer is called as a JList would call it, with index 0 and neither selected nor
    // focused, and its component is cast to a JLabel to read its text, icon and colour.
    return (JLabel) renderer.getListCellRendererComponent(new JList<String>(), value, 0, false, false);
  }

  @Test
  void iconAndColourPerMessageType() {
    JLabel info = render("INF::Word is running.");
    Icon infoIcon = info.getIcon();
    assertEquals("Word is running.", info.getText());
    assertEquals(Color.BLACK, info.getForeground());
    JLabel warning = render("WRN::Msg.End.Sesssion");
    Icon warningIcon = warning.getIcon();
    assertEquals(Color.BLACK, warning.getForeground());
    JLabel error = render("ERR::Something went wrong.");
    Icon errorIcon = error.getIcon();
    assertEquals(Color.RED, error.getForeground());

    assertNotNull(infoIcon);
    assertNotNull(warningIcon);
    assertNotNull(errorIcon);
    // The icons are compared by identity, so each message type must keep one shared icon instance
    // rather than create a new one per cell.
    assertNotSame(infoIcon, warningIcon);
    assertNotSame(warningIcon, errorIcon);
    assertNotSame(infoIcon, errorIcon);
    // Any prefix other than INF or WRN falls back to the same error icon instance.
    assertSame(errorIcon, render("XYZ::other").getIcon());
  }
}
