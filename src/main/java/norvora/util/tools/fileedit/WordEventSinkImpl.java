package norvora.util.tools.fileedit;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Event handler for Microsoft Word events.
 */
public class WordEventSinkImpl extends
  AbstractCOMEventSink implements WordEventSink {

  private final WordFileEditJavaScript javascript;

  private final WordFileEditServices services;

  private final WordFile wordFile;

  private final Word word;

  private final WindowUtils windows;

  private final WordIntegrationLogic logic;

  public WordEventSinkImpl(
    final WordFileEditJavaScript javascript,
    final WordFileEditServices services,
    final WordFile wordFile, final Word word, final WindowUtils windows,
    final WordIntegrationLogic logic) {

    super(WordEventSinkImpl.class, services);

    this.javascript = javascript;
    this.services = services;
    this.wordFile = wordFile;
    this.word = word;
    this.windows = windows;
    this.logic = logic;
  }

  @Override
  public void eventDocumentBeforeSave(final Variant[] args) {

    // The indexes must match the order in which the event delivers its arguments: slot 0 is
    // read as the document and slot 2 is written as the cancel flag.
    final Variant cancel = args[2];
    final Variant saveAsUi = args[1];
    final Dispatch document = args[0].toDispatch();

    // The 'Save As' dialog is disabled.
    if (saveAsUi.getBooleanRef()) {
      services.trace(services.getParameter("Message.Disabled.Save.Event"));

      // Word versions before 10 suppress the dialog instead of cancelling
      // the save.
      if (word.getAppVersion() < 10) {
        // Clearing the dialog flag lets the save go ahead without the dialog; setting cancel stops
        // the whole save.
        saveAsUi.putBooleanRef(false);
      } else {
        cancel.putBooleanRef(true);
      }
    }

    // This runs even when the dialog branch above has already cancelled, and a false result always
    // cancels the save.
    final boolean canContinue = logic.handleWordDocumentSave(document,
      wordFile, word, services, javascript);

    // The save logic runs after the 'Save As' dialog has been handled.
    if (!canContinue) {
      cancel.putBooleanRef(true);
    }
  }

  @Override
  public void eventDocumentBeforeClose(final Variant[] args) {

    final Variant cancel = args[1];
    final Dispatch document = args[0].toDispatch();

    // A false result leaves the document open by cancelling the close.
    final boolean canContinue = logic.handleWordDocumentClose(document,
      wordFile, word, services, javascript, windows);

    if (!canContinue) {
      cancel.putBooleanRef(true);
    }
  }

  @Override
  public void eventQuit(final Variant[] args) {

    logic.handleWordQuit(word);
  }
}
