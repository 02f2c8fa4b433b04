package norvora.util.tools.fileedit;

/**
 * Proxy for the embedded JavaScript functionality.
 */
interface WordFileEditJavaScript {

  /**
   * Accesses the value of the given parent textarea.
   * 
   * @param textareaName the name of the textarea.
   * @return the value of the textarea.
   */
  public String getWordFileEditParentTextareaValue(String textareaName);

  /**
   * Submits a save of the Word file edit.
   * 
   * @param documentFieldName the name of the document's textarea.
   * @param dataInBase64 the document's contents in Base64.
   */
  public void submitSaveWordFileEdit(String documentFieldName, String dataInBase64);

  /**
   * Sets the status bar text using the given text parameter.
   * 
   * @param text the text to put in the status bar.
   */
  public void setStatusTextWordFileEditWindow(String text);

  /**
   * Closes the window after saving its contents in the parent textarea.
   * 
   * @param returnText the text the window shows.
   * @param documentFieldName the name of the document's textarea.
   * @param dataInBase64 text to save into the parent textarea.
   */
  public void finishedWordFileEditWindow(String returnText, String documentFieldName, String dataInBase64);

  /**
   * Closes the window without saving contents to the parent textarea.
   * 
   * @param returnText the text the window shows.
   * @param documentFieldName the name of the document's textarea.
   */
  public void finishedWordFileEditWindow(String returnText, String documentFieldName);

  /**
   * Instructs the browser to close the applet window without saving the word document contents.
   */
  public void closeAppletWindow();

  /**
   * Determines if Internet Explorer is in use.
   */
  public boolean usingIEBrowser();

  /**
   * Accesses a string representation of the url allowed to show Word data.
   * 
   * @return the allowed url
   */
  public String getAllowedUrl();

  /**
   * Sets the title of the main application window.
   * 
   * @param title The title.
   */
  public void setTitle(String title);

  /**
   * Accesses the current title of the main application window.
   * 
   * @return The title.
   */
  public String getTitle();

}
