/*
 * Bridges Java calls to the page's JavaScript through a JSObject window. Each public method builds
 * a call string, passes its string arguments through escape so they stay inside single-quoted
 * literals, and hands it to eval. eval prefixes the namespace, traces the code, and reports any
 * JSException before rethrowing it as a RuntimeException. closeAppletWindow and usingIEBrowser
 * call window.eval directly, so they get no prefix, no trace and no error wrapping.
 */
package norvora.util.tools.fileedit;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Standard JavaScript bridging between Java & javascript code.
 */
public class JavaScriptImpl implements WordFileEditJavaScript {

  private static final String WFE_PACKAGE = "norvora.util.WordFileEdit.";
  private final JSObject window;
  private final WordFileEditServices services;

  public JavaScriptImpl(JSObject win, WordFileEditServices services) {
    window = win;
    this.services = services;
  }

  /**
   * Every call is qualified with the package prefix, so "getTitle()" runs as
   * "norvora.util.WordFileEdit.getTitle()". Failures are reported and then rethrown unchecked.
   */
  private Object eval(String code) {
    String qualifiedCode = WFE_PACKAGE + code;

    services.trace(services.getParameter("Message.Evaluate.JavaScript"), qualifiedCode);
    try {
      return window.eval(qualifiedCode);
    } catch (JSException e) {
      String message = String.format(services.getParameter("Message.Cannot.Evaluate.JavaScript"), qualifiedCode);
      services.error(e, message);
      throw new RuntimeException(message, e);
    }
  }

  // Escapes a value for use inside a single-quoted javascript string literal.
  private static String escape(String value) {
    // A null value passes through, and String.format or concatenation then renders it as the text
    // null inside the quotes, so JavaScript receives the string 'null' rather than a null value.
    if (value == null) {
      return null;
    }
    // Backslashes must be doubled first; otherwise the backslashes added for quotes and line
    // breaks would be doubled too. For example, a'b becomes a\'b.
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
  }

  @Override
  public String getWordFileEditParentTextareaValue(String textareaName) {
    String jsCode = "getWordFileEditParentTextareaValue('%s')";

    return (String) eval(String.format(jsCode, escape(textareaName)));
  }

  @Override
  public void submitSaveWordFileEdit(String documentFieldName, String dataInBase64) {
    String jsCode = "submitSaveWordFileEdit('%s', '%s')";

    eval(String.format(jsCode, escape(documentFieldName), escape(dataInBase64)));
  }

  @Override
  public void setStatusTextWordFileEditWindow(String statusMessage) {
    eval("setStatusTextWordFileEditWindow('" + escape(statusMessage) + "')");
  }

  @Override
  public void finishedWordFileEditWindow(String returnText, String documentFieldName, String dataInBase64) {
    String jsCode = "finishedWordFileEditWindow('%s', '%s', '%s')";

    eval(String.format(jsCode, escape(returnText), escape(documentFieldName), escape(dataInBase64)));
  }

  @Override
  public void finishedWordFileEditWindow(String returnText, String documentFieldName) {
    String jsCode = "finishedWordFileEditWindow('%s', '%s')";

    eval(String.format(jsCode, escape(returnText), escape(documentFieldName)));
  }

  @Override
  public void closeAppletWindow() {
    services.trace(services.getParameter("Message.Closing.Applet.IE.Win"));
    // This runs unqualified and unwrapped, so a failure here is neither reported nor converted.
    window.eval("self.close()");
  }

  @Override
  public boolean usingIEBrowser() {
    // Checks for a variable that dojo only defines on IE browsers.
    String jsCode = "typeof dojo.isIE != 'undefined'";

    // Any exception from the expression is not caught here, and the result is cast straight to
    // Boolean.
    return (Boolean) window.eval(jsCode);
  }

  @Override
  public String getAllowedUrl() {
    JSObject ret = (JSObject) eval("getUrls()");

    // Only the second element of the array returned by getUrls() is used; slot 0 is ignored.
    return (String) ret.getSlot(1);
  }

  @Override
  public void setTitle(String title) {
    String jsCode = "setTitle('%s')";

    eval(String.format(jsCode, escape(title)));
  }

  @Override
  public String getTitle() {
    return (String) eval("getTitle()");
  }
}
