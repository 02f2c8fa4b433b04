package norvora.util.tools.fileedit;

import com.jacob.com.Dispatch;

/**
 * Interface for browser-specific dispatch-level operations on the Main
 * WordFileEdit application window & the temporary window for the
 * WordIntegrationApplet.
 */
public interface WindowUtils {

  /**
   * Both getters return COM dispatch handles for the browser windows; the non-IE implementation
   * throws instead.
   */
  Dispatch getMainApplicationWindow();

  Dispatch getAppletWindow();

  void showmainApplicationWindow();

  void hideMainApplicationWindow();

  void stripControlsFromAppletWindow();

  void hideAppletWindow();

  void closeMainApplicationWindow();

  void closeAppletWindow();

}
