/*
 * Stand-in for Windows' Shell.Application and for Internet Explorer's windows as COM objects:
 * served through ComObject.create while the browser stand-in shows an Internet Explorer page. A
 * window raises DWebBrowserEvents2 (BeforeNavigate2, DocumentComplete, NewWindow2, OnQuit) to the
 * connected sinks, arguments in their declared order.
 */
package standin;

import com.jacob.com.Variant;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Shell.Application, listing the browser's windows.
 */
public class Shell extends ComObject {

  private final List<Window> windows;

  Shell(Window... windows) {
    this.windows = Arrays.asList(windows);
  }

  public Windows Windows() {
    return new Windows();
  }

  /** The shell's windows. */
  public class Windows extends ComObject {

    public int Count() {
      return windows.size();
    }

    public Window ITEM(int index) {
      return windows.get(index);
    }
  }

  /** A shell window: an Explorer folder or a browser window. */
  public static class Window extends ComObject {

    private final String fullName;

    private final String name;

    private String url;

    private final ComObject document;

    private boolean closing;

    private boolean closed;

    Window(String fullName, String name, String url, ComObject document) {
      this.fullName = fullName;
      this.name = name;
      this.url = url;
      this.document = document;
    }

    @Override
    public boolean exited() {
      return closed;
    }

    public String LocationURL() {
      return url;
    }

    public String LocationName() {
      return document instanceof HtmlDocument ? ((HtmlDocument) document).Title() : url;
    }

    public String name() {
      return name;
    }

    public String FullName() {
      return fullName;
    }

    public ComObject document() {
      return document;
    }

    /** Closes the window, by the user or from code. */
    public void Quit() {
      if (!closing) {
        closing = true;
        raise("OnQuit");
        closed = true;
        print(name + " closed");
      }
    }

    /**
     * Navigates to a URL, unless a sink cancels.
     *
     * @param to the URL.
     */
    void navigate(String to) {
      Variant cancel = new Variant(false, true);
      raise("BeforeNavigate2", new Variant(this), new Variant(to), new Variant(0), new Variant(""),
        new Variant((Object) null), new Variant(""), cancel);
      if (cancel.getBooleanRef()) {
        print("navigation to " + to + " cancelled");
        return;
      }
      url = to;
      print("navigated to " + to);
      raise("DocumentComplete", new Variant(this), new Variant(to));
    }

    /** Opens a new window from this one, unless a sink cancels. */
    void newWindow() {
      Variant cancel = new Variant(false, true);
      raise("NewWindow2", new Variant(null, true), cancel);
      print(cancel.getBooleanRef() ? "new window refused" : "new window opened");
    }

    private static void print(String line) {
      System.out.println("browser: " + line);
    }
  }

  /** An HTML document. */
  public static class HtmlDocument extends ComObject {

    private final Supplier<String> title;

    private final String[] appletIds;

    HtmlDocument(Supplier<String> title, String... appletIds) {
      this.title = title;
      this.appletIds = appletIds;
    }

    public String Title() {
      return title.get();
    }

    /** The stand-in's documents hold no element ids. */
    public ComObject GetElementById(String id) {
      return null;
    }

    public All all() {
      return new All();
    }

    /** document.all. */
    public class All extends ComObject {

      public Tags tags(String tag) {
        return new Tags("applet".equalsIgnoreCase(tag) ? appletIds : new String[0]);
      }
    }
  }

  /** The elements of one tag. */
  public static class Tags extends ComObject {

    private final String[] ids;

    Tags(String[] ids) {
      this.ids = ids;
    }

    public int length() {
      return ids.length;
    }

    public Element ITEM(int index) {
      return new Element(ids[index]);
    }
  }

  /** An element. */
  public static class Element extends ComObject {

    private final String id;

    Element(String id) {
      this.id = id;
    }

    public String id() {
      return id;
    }
  }

  /** A PDF shown in the browser: not an HTML document. */
  public static class PdfDocument extends ComObject {
  }
}
