package norvora.util.tools.fileedit;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import norvora.util.tools.fileedit.applet.FileEditApplet;

import standin.Browser;

/**
 * Shows the pages of stubs/pages in the browser stand-in, for the applets' tests.
 */
public final class Pages {

  static final Path FOLDER = Paths.get("stubs", "pages");

  /** What a browse printed, and the applet it hosted. */
  public static final class Run {

    public final String printed;

    public final Applet applet;

    public Run(String printed, Applet applet) {
      this.printed = printed;
      this.applet = applet;
    }

    /** @return the messages that the applet's list shows, newest first, after its refreshes. */
    public List<String> shown() throws Exception {
      // The applet refreshes the list on the event thread 50 ms after a message.
      Thread.sleep(200);
      List<String> shown = new ArrayList<String>();
      SwingUtilities.invokeAndWait(() -> {
        ListModel<?> model = list(applet).getModel();
        for (int i = 0; i < model.getSize(); i++) {
          shown.add(String.valueOf(model.getElementAt(i)));
        }
      });
      return shown;
    }

    private static JList<?> list(Component component) {
      if (component instanceof JList) {
        return (JList<?>) component;
      }
      for (Component child : component instanceof Container ? ((Container) component).getComponents()
        : new Component[0]) {
        JList<?> found = list(child);
        if (found != null) {
          return found;
        }
      }
      return null;
    }
  }

  private Pages() {
  }

  /**
   * @param file a page file of stubs/pages that extends none.
   * @param overrides key=value pairs, a key alone to remove it.
   * @return the page's values.
   */
  public static Properties page(String file, String... overrides) throws IOException {
    Properties page = new Properties();
    try (Reader in = Files.newBufferedReader(FOLDER.resolve(file))) {
      page.load(in);
    }
    for (String override : overrides) {
      String[] keyValue = override.split("=", 2);
      if (keyValue.length > 1) {
        page.setProperty(keyValue[0], keyValue[1]);
      } else {
        page.remove(keyValue[0]);
      }
    }
    return page;
  }

  /** @return a FileEditApplet initialized outside a page, as a front end. */
  public static FileEditApplet frontEnd() {
    FileEditApplet frontEnd = new FileEditApplet();
    frontEnd.init();
    return frontEnd;
  }

  /** Shows the page, acts out the user's actions and stops. */
  public static Run browse(Properties page, String... actions) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    Applet applet;
    try {
      applet = new Browser(page, FOLDER).run(new StringReader(String.join("\n", actions)));
    } finally {
      System.setOut(out);
    }
    return new Run(printed.toString("UTF-8"), applet);
  }
}
