package norvora.util.tools.fileedit;

import com.jacob.com.Dispatch;

/**
 * The heart of the business logic.
 */
public interface WordIntegrationLogic {

  /**
   * Opens the given Word document.
   */
  public void openDocument(WordFile wordFile, Word word,
    WordFileEditJavaScript javascript, WordFileEditServices services,
    WindowUtils windows);

  /**
   * Handles a page having loaded into the main application window.
   */
  public void handleMainAppPageLoaded(String url,
    WordFileEditServices services, WordFileEditJavaScript javascript,
    WindowUtils windows, Word word);

  /**
   * Handles a navigation to the given url.
   */
  public boolean handleNavigation(String url, WordFileEditServices services,
    WordFileEditJavaScript javascript);

  /**
   * Handles a navigation in the applet window.
   */
  public boolean handleAppletWindowNavigation();

  /**
   * Handles the opening of a new browser window.
   */
  public boolean handleNewBrowserWindow(WordFileEditServices services,
    WordFileEditJavaScript javascript);

  /**
   * Called when a page unloads from the main application window.
   */
  public void handleMainApplicationQuit(WordFileEditServices services,
    WordFileEditJavaScript javascript, Word word, WindowUtils windows);

  /**
   * A false return makes the event sink cancel Word's save.
   */
  public boolean handleWordDocumentSave(Dispatch document, WordFile wordFile,
    Word word, WordFileEditServices services,
    WordFileEditJavaScript javascript);

  /**
   * A false return makes the event sink cancel the close, leaving the document open.
   */
  public boolean handleWordDocumentClose(Dispatch document, WordFile wordFile,
    Word word, WordFileEditServices services,
    WordFileEditJavaScript javascript, WindowUtils windows);

  /**
   * Called on Word's Quit event.
   */
  public void handleWordQuit(Word word);

  /**
   * Called first in the applet's stop, before the event handlers are released and Word is quit.
   */
  public void handleAppletWindowQuit(Word word, WordFileEditServices services,
    WordFileEditJavaScript javascript, WindowUtils windows);

}
