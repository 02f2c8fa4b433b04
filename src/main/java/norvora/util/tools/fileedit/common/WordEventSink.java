package norvora.util.tools.fileedit.common;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * The Word Application Event Handler class handles the events raised from
 * Microsoft Word, i.e. Document Save, Close and Quit. 1. It Handles the
 * Document Save 2. It handles the Document Close 3. Then Finally it handles
 * the Word Quit event.
 */
public class WordEventSink extends AbstractCOMEventSink {

  /**
   * The Microsoft Word Event Sink.
   *
   * @param frontEnd
   *          a reference to the front-end of the application
   */
  public WordEventSink(final FileEditFrontEndAPI frontEnd) {
    super(WordEventSink.class, frontEnd);
  }

  /**
   * Event handler method for the Microsoft Office document. This disables the
   * "Save As" dialog.
   *
   * @param args
   *          Arguments for the event (Document, SaveAsUI, Cancel)
   */

  public void eventDocumentBeforeSave(final Variant[] args) {
    // The arguments arrive in the order Document, SaveAsUI, Cancel. The last two are by-reference
    // values, so writing them changes what Word does.
    final Variant varCancel = args[2];
    final Variant varIsSaveAs = args[1];
    final Dispatch dispDoc = args[0].toDispatch();

    // The Save As dialog is blocked only when Word would otherwise show it.
    if (varIsSaveAs.getBooleanRef()) {
      // Versions before 10 suppress the dialog, later versions cancel the save
      if (FileEditRuntimeUtils.wordVersion < 10) {
        varIsSaveAs.putBooleanRef(false);
      } else {
        varCancel.putBooleanRef(true);
      }

    }

    // This runs for every save, including one whose Save As was just blocked. It receives
    // varCancel so it can read or change the cancel flag.
    WordManagement.handleDocumentSave(dispDoc, varCancel);

  }

  /**
   * Event handler method for the Microsoft Office document.
   *
   * @param args
   *          Arguments for the event
   */
  public void eventDocumentBeforeClose(final Variant[] args) {
    WordManagement.handleDocClose();
  }

  /**
   * Event handler method for the Word Quit event.
   *
   * @param args
   *          Arguments for the event
   */

  public void eventQuit(final Variant[] args) {
    WordManagement.handleWordQuit();
  }
}
