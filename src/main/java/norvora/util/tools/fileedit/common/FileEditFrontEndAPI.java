package norvora.util.tools.fileedit.common;

/**
 * Front end API used by FileEdit for display and logging purposes
 *
 */
public interface FileEditFrontEndAPI {
  /**
   * Displays an information dialog.
   *
   * @param infoMessage message code (key) or direct text to display.
   */
  void displayInfo(String infoMessage);

  /**
   * Displays an error dialog.
   *
   * @param errorMessage message code (key) or direct text to display.
   */
  void displayError(String errorMessage);

  /**
   * Displays a warning dialog.
   *
   * @param warningMessage message code (key) or direct text to display.
   */
  void displayWarning(String warningMessage);

  /**
   * Feedback to the end user
   * @param message feedback message
   */
  void feedBack(String message);



  /**
   * Logs an informational message
   * @param message message text
   */
  void logMessage(String message);

  /**
   * Logs an informational message, redacting sensitive information out of it
   * ahead of any platform logging which may capture this.
   *
   * @param message message text
   * @param redactedValue redacted value
   */
  void logMessageRedacted(String message, String redactedValue);

  /**
   * Logs an error message
   * @param message message text
   */
  void logError(String message);

  /**
   * Logs an error
   *
   * @param exception Java exception
   */
  void logError(Exception exception) ;

  /**
   * Returns a message, given a message key
   * @param messageKey message key
   * @return message text
   */
  String getMessage(String messageKey);

  /**
   * Signal that the modal dialog window may now be closed.
   */
  void makeDialogCloseable();
}
