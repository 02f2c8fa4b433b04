/*
 * Handles IE COM events for the main application page by delegating each one to
 * WordIntegrationLogic. AbstractCOMEventSink reaches these handlers reflectively through their
 * event-prefixed names. The navigation and new-window handlers veto the event by writing true into
 * the by-reference Cancel argument when the logic returns false.
 */
package norvora.util.tools.fileedit;

import com.jacob.com.Variant;

/**
 * Provides IE COM event handling for the Main Application Page.
 */
public class MainApplicationIeEventSinkImpl extends AbstractCOMEventSink implements IEEventSink {

  private final WordFileEditJavaScript javascript;
  private final WordFileEditServices services;
  private final Word word;
  private final WindowUtils windows;
  private final WordIntegrationLogic logic;

  public MainApplicationIeEventSinkImpl(
    WordFileEditJavaScript js, WordFileEditServices services, Word w, WindowUtils win, WordIntegrationLogic logic) {

    super(MainApplicationIeEventSinkImpl.class, services);
    this.javascript = js;
    this.services = services;
    this.word = w;
    this.windows = win;
    this.logic = logic;
  }

  @Override
  public void eventNewWindow2(Variant[] args) {
    // The Cancel flag at index 1 is set to true when the logic refuses the new window.
    Variant cancel = args[1];
    boolean canContinue = logic.handleNewBrowserWindow(services, javascript);
    if (!canContinue) {
      cancel.putBooleanRef(true);
    }
  }

  @Override
  public void eventBeforeNavigate2(Variant[] args) {
    // In BeforeNavigate2, index 6 holds the Cancel flag and index 1 holds the target URL.
    Variant cancel = args[6];
    String url = args[1].toString();
    boolean canContinue = logic.handleNavigation(url, services, javascript);
    if (!canContinue) {
      cancel.putBooleanRef(true);
    }
  }

  @Override
  public void eventDocumentComplete(Variant[] args) {
    // The URL at index 1 is read through Variant.toString().
    String url = args[1].toString();
    logic.handleMainAppPageLoaded(url, services, javascript, windows, word);
    // This trace is written only if handleMainAppPageLoaded returns normally; if it throws, the
    // base class reports the cause instead.
    services.trace(services.getParameter("Message.Handler.Finished"));
  }

  @Override
  public void eventOnQuit(Variant[] args) {
    logic.handleMainApplicationQuit(services, javascript, word, windows);
  }
}
