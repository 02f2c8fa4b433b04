package norvora.util.tools.fileedit;

import com.jacob.com.Variant;

/**
 * Provides IE COM event handling for the applet window.
 */
public class AppletIeEventSinkImpl extends AbstractCOMEventSink implements IEEventSink {

  private final WordFileEditJavaScript javascript;
  private final WordFileEditServices services;
  private final Word word;
  private final WindowUtils windows;
  private final WordIntegrationLogic logic;

  public AppletIeEventSinkImpl(WordFileEditServices services, WordFileEditJavaScript js, Word w, WindowUtils win,
      WordIntegrationLogic logic) {

    super(AppletIeEventSinkImpl.class, services);
    this.services = services;
    this.javascript = js;
    this.word = w;
    this.windows = win;
    this.logic = logic;
  }

  /**
   * Empty, but it must exist to implement IEEventSink.
   */
  @Override
  public void eventNewWindow2(Variant[] args) {
  // no impl
  }

  @Override
  public void eventBeforeNavigate2(Variant[] args) {
    // The by-reference Cancel flag in args[6] is set to true only when the logic refuses
    // navigation; putBooleanRef writes back to the caller's value.
    Variant cancel = args[6];
    boolean canContinue = logic.handleAppletWindowNavigation();
    if (!canContinue) {
      cancel.putBooleanRef(true);
    }
  }

  @Override
  public void eventOnQuit(Variant[] args) {
    logic.handleAppletWindowQuit(word, services, javascript, windows);
  }

  @Override
  public void eventDocumentComplete(Variant[] args) {
  // no impl
  }
}
