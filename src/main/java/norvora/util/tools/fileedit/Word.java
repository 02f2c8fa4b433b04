/*
 * Declares the Word operations the integration needs: opening a WordFile with the window and logic
 * helpers, display and status control, field updates, saving, autosave handling, document count,
 * version and shutdown.
 */
package norvora.util.tools.fileedit;

import java.util.Map;

/**
 * Encapsulates all method signatures relevant to the use of Microsoft Word.
 */
public interface Word {

  void openDocument(WordFile file, WindowUtils windows, WordIntegrationLogic logic);

  void setVisible(boolean visible);

  void activate();

  void displayStatusBar(boolean display);

  void setActiveDocumentCaption(String caption);

  void updateFieldsInActiveDocument(Map<String, String> fields);

  void maximizeActiveWindow();

  void setStatusMessage(String message);

  void saveActiveDocument();

  void saveAutosaveInterval();

  void disableAutoSave();

  void restoreAutosaveInterval();

  int getDocCount();

  void quit();

  void destroy();

  int getAppVersion();

  void markTemplateAsSaved();

}
