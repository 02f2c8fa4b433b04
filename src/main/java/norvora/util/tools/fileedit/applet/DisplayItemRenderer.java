package norvora.util.tools.fileedit.applet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renderer for the JList of status messages. Creates JLabels containing an
 * appropriate warning icon and the message text.
 */
@Deprecated
public class DisplayItemRenderer extends JLabel implements ListCellRenderer {

  /**
   * Error key
   */
  static final String kErrString = "ERR";

  /**
   * Info key
   */
  static final String kInfoString = "INF";

  /**
   * Matched against the text before "::" in each list value.
   */
  static final String kWarnString = "WRN";

  /**
   * Indices into icons; they must match the order the constructor fills the array.
   */
  static final int kWarning = 1;

  static final int kError = 2;

  static final int kInfo = 0;

  private final Icon icons[];

  public DisplayItemRenderer() {

    setOpaque(true);

    icons = new ImageIcon[3];
    icons[kInfo] = initIcon("informational");
    icons[kWarning] = initIcon("warning");
    icons[kError] = initIcon("error");
  }

  private Icon initIcon(String type) {
    URL imgRes = getClass().getResource(
        "/norvora/util/tools/fileedit/common/" + type + ".gif");

    // A missing gif gives a null icon, so the label shows text only.
    if (imgRes != null) {
      return new ImageIcon(imgRes, "sample icon");
    } else {
      return null;
    }
  }

  @Override
  public Component getListCellRendererComponent(
    JList list,
    Object value,
    int index,
    boolean isSelected,
    boolean cellHasFocus) {

    // Values must have the form TYPE::text, as displayMessage builds them; a value with no "::"
    // has no tokens[1] and throws.
    String[] tokens = ((String) value).split("::");

    System.out.print("Initial value:" + value);

    setText(tokens[1]);

    if (tokens[0].equals(kInfoString)) {

      setIcon(icons[kInfo]);
      setForeground(Color.BLACK);

    } else if (tokens[0].equals(kWarnString)) {

      setIcon(icons[kWarning]);
      setForeground(Color.BLACK);

    } else {

      // Any prefix other than INF and WRN, ERR included, gets the error icon and red text.
      setIcon(icons[kError]);
      setForeground(Color.RED);
    }

    setBackground(Color.WHITE);

    setFont(new Font("Arial", Font.PLAIN, 11));

    // One label serves every cell, so each call must reset icon, colours and font.
    return this;
  }

  private static final long serialVersionUID = 9194140844164843414L;

}
