/*
 * Stand-in for the Java Plug-in's LiveConnect JSObject, which no registry serves: the window of
 * the page that hosts an applet, as the browser stand-in (standin.Browser) registers it.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A JavaScript object of the hosting page.
 */
public abstract class JSObject {

  private static final Map<Applet, JSObject> WINDOWS = new ConcurrentHashMap<Applet, JSObject>();

  /**
   * Registers the window of the page that hosts the applet; null unregisters it.
   *
   * @param applet the hosted applet.
   * @param window its page's window.
   */
  public static void register(Applet applet, JSObject window) {
    if (window == null) {
      WINDOWS.remove(applet);
    } else {
      WINDOWS.put(applet, window);
    }
  }

  /**
   * @param applet the hosted applet.
   * @return the window of the page that hosts the applet, or null while none is registered.
   */
  public static JSObject getWindow(Applet applet) {
    return WINDOWS.get(applet);
  }

  /**
   * Evaluates script in this object's page.
   *
   * @param script the script.
   * @return a String, Boolean, Number, JSObject or null.
   */
  public abstract Object eval(String script);

  /**
   * @param index the index.
   * @return the indexed member of this object.
   */
  public abstract Object getSlot(int index);
}
