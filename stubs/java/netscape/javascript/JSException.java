/*
 * Stand-in for the Java Plug-in's LiveConnect JSException: a script error in the hosting page.
 */
package netscape.javascript;

/**
 * Thrown when the page's script fails.
 */
public class JSException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed.
   */
  public JSException(String message) {
    super(message);
  }
}
