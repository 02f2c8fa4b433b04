package norvora.util.tools.fileedit;

/**
 * Provides some common services.
 */
public interface WordFileEditServices {

  /**
   * Accesses a locale sensitive text based on this package's resource bundle and the given key.
   * 
   * @param key the resource bundle key.
   * @return the locale sensitive text.
   */
  public String getParameter(String key);

  /**
   * Logs an error message.
   * 
   * @param throwable the error to log.
   * @param message the message to log.
   */
  public void error(final Throwable throwable, Object... message);

  /**
   * Logs an error message.
   * 
   * @param throwable the error to log.
   */
  public void error(final Throwable throwable);

  /**
   * Logs an error message.
   * 
   * @param message the message to log.
   */
  public void error(final String message);

  /**
   * Logs an alert message.
   * 
   * @param message the message to log.
   */
  public void alert(final String message);

  /**
   * Logs a trace message.
   * 
   * @param message the message to log.
   */
  public void trace(final String message, Object... arguments);

  /**
   * Accesses the current status of the 'isDocumentClosing' boolean.
   * 
   * @return the boolean.
   */
  public boolean isDocumentClosing();

  /**
   * Sets the status of the 'isDocumentClosing' boolean.
   * 
   * @param isClosing the boolean.
   */
  public void setDocumentClosing(boolean isClosing);

  /**
   * Accesses the current status of the 'isDocumentSaving' boolean.
   * 
   * @return the boolean.
   */
  public boolean isDocumentSaving();

  /**
   * Sets the status of the 'isDocumentSaving' boolean.
   * 
   * @param isSaving the boolean.
   */
  public void setDocumentSaving(boolean isSaving);

  /**
   * Accesses the current status of the 'isMainApplicationWindowClosing' boolean.
   * 
   * @return the boolean.
   */
  public boolean isMainApplicationWindowClosing();

  /**
   * Sets the status of the 'isMainApplicationWindowClosing' boolean.
   * 
   * @param isClosing the boolean.
   */
  public void setMainApplicationWindowClosing(boolean isClosing);

  /**
   * Accesses the current status of the 'isAppletWindowClosing' boolean.
   * 
   * @return the boolean.
   */
  public boolean isAppletWindowClosing();

  /**
   * Sets the status of the 'isAppletWindowClosing' boolean.
   * 
   * @param isClosing the boolean.
   */
  public void setAppletWindowClosing(boolean isClosing);

  /**
   * Accesses the current status of the 'isReturningAfterError' boolean.
   * 
   * @return the boolean.
   */
  public boolean isReturningAfterError();

  /**
   * Sets the status of the 'isReturningAfterError' boolean.
   * 
   * @param isReturningAfterError the boolean.
   */
  public void setReturningAfterError(boolean isReturningAfterError);

  /**
   * Accesses the current status of the 'isDocumentOpen' boolean.
   * 
   * @return the boolean.
   */
  public boolean isDocumentOpen();

  /**
   * Sets the status of the 'isDocumentOpen' boolean.
   * 
   * @param isOpen the boolean.
   */
  public void setDocumentOpen(boolean isOpen);

  /**
   * Accesses the current status of the 'isReturningToApplication' boolean.
   * 
   * @return the boolean.
   */
  public boolean isReturningToApplication();

  /**
   * Sets the status of the 'isReturningToApplication' boolean.
   * 
   * @param isReturning the boolean.
   */
  public void setReturningToApplication(boolean isReturning);
}
