/*
 * Stand-in for the browser and its Java Plug-in, which can't run here: it loads an applet from a
 * page file (properties), gives it its params, its window and the page's window for
 * JSObject.getWindow (the page's script run by Rhino), calls init() and start(), acknowledges each
 * dialog the applet shows as a user clicking OK, and reads the user's actions from standard input,
 * one a line, until "stop" or the end of input or until the applet's window closes; it then calls
 * stop() and destroy(), and lets the threads the applet left running end, for at most five seconds,
 * before it exits. What the page and the browser do is printed, one line each.
 *
 * Usage: standin.Browser PAGE
 */
package standin;

import com.jacob.com.ComFailException;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * A browser showing one page that hosts one applet.
 */
public class Browser {

  private static Browser current;

  private static boolean dialogsWatched;

  private final Properties page;

  private final Path folder;

  private final Map<String, String> textareas = new HashMap<String, String>();

  private String title;

  private final Shell.Window mainWindow;

  private final Shell.Window appletWindow;

  private final Shell shell;

  private final Scriptable scope;

  private Path chromeDetails;

  private Path chromeDocument;

  private Applet applet;

  private JFrame frame;

  /**
   * Starts the browser on a page and reads the user's actions from standard input.
   *
   * @param args the page file.
   * @throws Exception when the page can't be shown.
   */
  public static void main(String[] args) throws Exception {
    new Browser(Paths.get(args[0])).run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    awaitLeftWork(5000);
    System.exit(0);
  }

  /**
   * Lets the work that the applet left running end, as a browser's JVM outlives its applets; a
   * pool's threads outlive their tasks, so they are not waited for.
   */
  private static void awaitLeftWork(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      long left = end - System.currentTimeMillis();
      if (thread.getKey() != Thread.currentThread() && !thread.getKey().isDaemon()
        && !thread.getKey().getName().startsWith("AWT-") && left > 0
        && !Arrays.toString(thread.getValue()).contains("ThreadPoolExecutor")) {
        thread.getKey().join(left);
      }
    }
  }

  /**
   * Loads a page file; a page may name another that it extends.
   *
   * @param pageFile the page file.
   * @throws IOException when the page or its files can't be read.
   */
  public Browser(Path pageFile) throws IOException {
    this(load(pageFile), pageFile.toAbsolutePath().getParent());
  }

  /**
   * @param page the page's values.
   * @param folder the folder that the page's files are relative to.
   * @throws IOException when the page's files can't be read.
   */
  public Browser(Properties page, Path folder) throws IOException {
    this.page = page;
    this.folder = folder;
    title = page.getProperty("title");
    for (String name : page.stringPropertyNames()) {
      if (name.startsWith("textarea.")) {
        textareas.put(name.substring("textarea.".length()),
          Base64.getEncoder().encodeToString(Files.readAllBytes(file(page.getProperty(name)))));
      }
    }
    String iexplore = "C:\\Program Files\\Internet Explorer\\iexplore.exe";
    mainWindow = new Shell.Window(iexplore, "main window", value("url"), new Shell.HtmlDocument(() -> title));
    appletWindow = new Shell.Window(iexplore, "applet window", value("applet-url"),
      new Shell.HtmlDocument(() -> "Word", page.getProperty("param.id")));
    shell = new Shell(new Shell.Window("C:\\Windows\\explorer.exe", "folder window", "file:///C:/Users/Public",
      null), mainWindow, new Shell.Window(iexplore, "pdf window", value("allowed") + "manual.pdf",
        new Shell.PdfDocument()), appletWindow);
    if ("true".equals(value("chrome"))) {
      Path files = Paths.get(System.getenv("APPDATA")).getParent()
        .resolve(Paths.get("Local", "Google", "Chrome", "User Data", "Default", "File System", "000", "t", "00"));
      Files.createDirectories(files);
      chromeDetails = Files.copy(file(value("chrome-details")), files.resolve("00000000"),
        StandardCopyOption.REPLACE_EXISTING);
      chromeDocument = Files.copy(file(value("chrome-document")), files.resolve("00000001"),
        StandardCopyOption.REPLACE_EXISTING);
    }
    Context cx = enter();
    try {
      scope = cx.initStandardObjects();
      ScriptableObject.putProperty(scope, "browser", Context.javaToJS(new Host(), scope));
      try (Reader script = Files.newBufferedReader(file(value("script")), StandardCharsets.UTF_8)) {
        cx.evaluateReader(scope, script, value("script"), 1, null);
      }
    } finally {
      Context.exit();
    }
  }

  private static Properties load(Path pageFile) throws IOException {
    Properties page = new Properties();
    try (Reader in = Files.newBufferedReader(pageFile, StandardCharsets.UTF_8)) {
      page.load(in);
    }
    if (page.getProperty("extends") == null) {
      return page;
    }
    Properties extended = load(pageFile.resolveSibling(page.getProperty("extends")));
    extended.putAll(page);
    return extended;
  }

  private Path file(String name) {
    return folder.resolve(name);
  }

  private String value(String key) {
    return page.getProperty(key);
  }

  /**
   * @return Shell.Application, which lists the browser's windows on an Internet Explorer page.
   */
  static synchronized Shell shell() {
    if (current == null || !"true".equals(current.value("ie"))) {
      throw new ComFailException("Can't get object clsid from progid Shell.Application");
    }
    return current.shell;
  }

  private static void print(String line) {
    System.out.println(line);
  }

  /**
   * Shows the page, then acts out the user's actions until "stop", the end of input or the
   * applet's window closing, and stops the applet.
   *
   * @param actions the user's actions, one a line.
   * @return the applet, stopped.
   * @throws Exception when the applet can't be loaded.
   */
  public Applet run(Reader actions) throws Exception {
    synchronized (Browser.class) {
      current = this;
    }
    watchDialogs();
    applet = (Applet) Class.forName(value("applet")).getDeclaredConstructor().newInstance();
    applet.setStub(new Stub());
    frame = new JFrame(title);
    frame.add(applet);
    frame.setSize(Integer.parseInt(value("width")), Integer.parseInt(value("height")));
    frame.setVisible(true);
    JSObject.register(applet, new PageObject(scope));
    applet.init();
    applet.start();
    BufferedReader in = new BufferedReader(actions);
    String line;
    while (!appletWindow.exited() && (line = in.readLine()) != null && !"stop".equals(line.trim())) {
      try {
        act(line.trim());
      } catch (Exception e) {
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        print("browser: " + line + " failed: " + cause);
      }
    }
    applet.stop();
    applet.destroy();
    JSObject.register(applet, null);
    frame.dispose();
    synchronized (Browser.class) {
      current = null;
    }
    return applet;
  }

  private void act(String line) throws Exception {
    String[] action = line.split(" ", 2);
    String argument = action.length > 1 ? action[1] : null;
    switch (action[0]) {
      case "word":
        word(argument.split(" ", 2));
        break;
      case "call":
        String[] call = argument.split(" ", 2);
        if (call.length > 1) {
          applet.getClass().getMethod(call[0], String.class).invoke(applet, call[1]);
        } else {
          applet.getClass().getMethod(call[0]).invoke(applet);
        }
        break;
      case "wait":
        Thread.sleep((long) (Double.parseDouble(argument) * 1000));
        break;
      case "navigate":
        mainWindow.navigate(argument);
        break;
      case "new-window":
        mainWindow.newWindow();
        break;
      case "navigate-applet":
        appletWindow.navigate(argument);
        break;
      case "close-main":
        mainWindow.Quit();
        break;
      case "close-applet":
        appletWindow.Quit();
        break;
      default:
        print("browser: unknown action " + line);
    }
  }

  private static void word(String[] action) throws IOException {
    Word word = Word.running();
    if (word == null) {
      print("word: not running");
      return;
    }
    switch (action[0]) {
      case "select":
        word.userSelect(action[1]);
        break;
      case "type":
        word.userType(action[1]);
        break;
      case "bold":
        word.userBold();
        break;
      case "save":
        word.userSave(false);
        break;
      case "saveas":
        word.userSave(true);
        break;
      case "close":
        word.userClose();
        break;
      case "quit":
        word.Quit();
        break;
      case "show":
        print(word.describe());
        break;
      default:
        print("word: unknown action " + action[0]);
    }
  }

  /** Acknowledges each dialog that an applet shows as a user clicking OK. */
  private static synchronized void watchDialogs() {
    if (dialogsWatched) {
      return;
    }
    dialogsWatched = true;
    Thread watcher = new Thread(() -> {
      Map<Window, Long> seen = new WeakHashMap<Window, Long>();
      while (true) {
        for (Window window : Window.getWindows()) {
          if (window instanceof JDialog && window.isShowing()) {
            JDialog dialog = (JDialog) window;
            if (!seen.containsKey(dialog)) {
              seen.put(dialog, System.currentTimeMillis());
              for (Component child : dialog.getContentPane().getComponents()) {
                if (child instanceof JOptionPane) {
                  String message = String.valueOf(((JOptionPane) child).getMessage());
                  print("dialog: " + dialog.getTitle() + ": " + message.split("\n")[0]);
                }
              }
            } else if (System.currentTimeMillis() - seen.get(dialog) > 100) {
              // Clicked once the dialog's modal loop runs.
              SwingUtilities.invokeLater(dialog::dispose);
            }
          }
        }
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          return;
        }
      }
    }, "dialog watcher");
    watcher.setDaemon(true);
    watcher.start();
  }

  private static Context enter() {
    Context cx = Context.enter();
    cx.setOptimizationLevel(-1);
    cx.getWrapFactory().setJavaPrimitiveWrap(false);
    return cx;
  }

  /** Runs script in the page. */
  private synchronized Object evaluate(Scriptable object, String script) {
    Context cx = enter();
    try {
      return toJava(cx.evaluateString(object, script, "eval", 1, null));
    } catch (RhinoException e) {
      throw new JSException(e.getMessage());
    } finally {
      Context.exit();
    }
  }

  private Object toJava(Object value) {
    if (value == null || value instanceof Undefined) {
      return null;
    }
    if (value instanceof Wrapper) {
      return ((Wrapper) value).unwrap();
    }
    if (value instanceof CharSequence) {
      return value.toString();
    }
    return value instanceof Scriptable ? new PageObject((Scriptable) value) : value;
  }

  /** A JavaScript object of the page, the window among them. */
  private class PageObject extends JSObject {

    private final Scriptable object;

    PageObject(Scriptable object) {
      this.object = object;
    }

    @Override
    public Object eval(String script) {
      return evaluate(scope, script);
    }

    @Override
    public Object getSlot(int index) {
      return toJava(ScriptableObject.getProperty(object, index));
    }
  }

  /** The browser's side of the page's script: `browser` in the script. */
  public class Host {

    /**
     * @param line what the page shows.
     */
    public void print(String line) {
      Browser.print(line);
    }

    /**
     * @param key a value of the page file.
     * @return the value.
     */
    public String value(String key) {
      return Browser.this.value(key);
    }

    /**
     * @param name a textarea.
     * @return its value.
     */
    public String textarea(String name) {
      return textareas.get(name);
    }

    /**
     * Stores base64 data in a textarea.
     *
     * @param name the textarea.
     * @param data the data.
     */
    public void store(String name, String data) {
      textareas.put(name, data);
      print("page: textarea " + name + " <- the document: "
        + new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8).replace("\n", "\\n"));
    }

    /**
     * @return the main window's title.
     */
    public String title() {
      return title;
    }

    /**
     * @param newTitle the main window's new title.
     */
    public void setTitle(String newTitle) {
      title = newTitle;
    }

    /**
     * @return "detailsTime|detailsSize|documentTime|documentSize" of the page's files in Chrome's
     *         file system, in milliseconds and bytes; zeros where the browser is not Chrome.
     */
    public String chromeFileParams() throws IOException {
      if (chromeDetails == null) {
        return "0|0|0|0";
      }
      return Files.getLastModifiedTime(chromeDetails).toMillis() + "|" + Files.size(chromeDetails) + "|"
        + Files.getLastModifiedTime(chromeDocument).toMillis() + "|" + Files.size(chromeDocument);
    }

    /**
     * Closes the applet's window.
     */
    public void closeAppletWindow() {
      appletWindow.Quit();
    }
  }

  /** The applet's view of its page. */
  private class Stub implements AppletStub {

    @Override
    public boolean isActive() {
      return true;
    }

    @Override
    public URL getDocumentBase() {
      try {
        return new URL(value("url"));
      } catch (MalformedURLException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public URL getCodeBase() {
      return getDocumentBase();
    }

    @Override
    public String getParameter(String name) {
      return value("param." + name);
    }

    @Override
    public AppletContext getAppletContext() {
      return null;
    }

    @Override
    public void appletResize(int width, int height) {
      frame.setSize(width, height);
    }
  }
}
