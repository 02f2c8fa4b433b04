/*
 * Stands in for window handling on browsers other than IE. Showing, hiding, stripping controls and
 * closing windows only write a trace message. The two getters throw UnsupportedOperationException,
 * so no COM window handle is ever available through this class.
 */
package norvora.util.tools.fileedit;

import com.jacob.com.Dispatch;

/**
 * Non-IE implementation of WindowUtils. None of the operations are supported:
 * they either only trace a message or throw an
 * {@link UnsupportedOperationException}.
 */
public class WindowUtilsNonIEImpl implements WindowUtils {

  private final WordFileEditServices services;
  /**
   * Only services is kept, since none of the operations touch a window.
   */
  public WindowUtilsNonIEImpl(WordFileEditServices services) {
    this.services = services;
  }

  @Override
  public void hideAppletWindow() {
    services.trace("WindowUtilsNonIEImpl.hideAppletWindow() " + services.getParameter("Message.Not.Implemented.NonIE"));
  }

  @Override
  public void showmainApplicationWindow() {
    services.trace("WindowUtilsNonIEImpl.showmainApplicationWindow() " + services.getParameter("Message.Not.Implemented.NonIE"));
  }

  @Override
  public void stripControlsFromAppletWindow() {
    services.trace("WindowUtilsNonIEImpl.stripControlsFromAppletWindow() " + services.getParameter("Message.Not.Implemented.NonIE"));
  }

  @Override
  public void hideMainApplicationWindow() {
    services.trace("WindowUtilsNonIEImpl.hideMainApplicationWindow() " + services.getParameter("Message.Not.Implemented.NonIE"));
  }

  @Override
  public Dispatch getMainApplicationWindow() {
    // Unlike the other methods, this throws rather than traces, because there is no Dispatch to
    // return.
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public Dispatch getAppletWindow() {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public void closeMainApplicationWindow() {
    // Closing only traces and leaves the window open, and it does not go through the throwing
    // getters.
    services.trace("WindowUtilsNonIEImpl.closeMainApplicationWindow() " + services.getParameter("Message.Not.Implemented.NonIE"));
  }

  @Override
  public void closeAppletWindow() {
    services.trace("WindowUtilsNonIEImpl.closeAppletWindow() " + services.getParameter("Message.Not.Implemented.NonIE"));
  }

}
