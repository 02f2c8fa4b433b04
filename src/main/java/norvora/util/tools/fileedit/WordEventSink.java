package norvora.util.tools.fileedit;

import com.jacob.com.Variant;

/**
 * Provides Word COM event handling for the Word Doc itself.
 */
public interface WordEventSink {

  /**
   * Handler names follow the "event" plus COM event name convention used by AbstractCOMEventSink.
   */
  void eventDocumentBeforeSave(Variant[] args);

  void eventDocumentBeforeClose(Variant[] args);

  void eventQuit(Variant[] args);
}
