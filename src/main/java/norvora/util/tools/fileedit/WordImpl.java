/*
 * Drives a running Word instance over COM through JACOB: it opens a document with an event sink
 * attached, edits custom document properties and refreshes fields, and controls window state,
 * caption, status bar and quitting. The autosave interval is captured by saveAutosaveInterval,
 * zeroed by disableAutoSave and written back by restoreAutosaveInterval, so the capture has to
 * come first. Each of those three first makes sure Word's user name is not empty.
 * setStatusMessage, getDocCount and quit check Dispatch.hasExited and trace or return 0 instead of
 * calling into an exited Word.
 */
package norvora.util.tools.fileedit;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.DispatchEvents;
import com.jacob.com.Variant;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation for {@link Word}.
 */
public class WordImpl implements Word {

  /**
   * Written in place of an empty Word user name by checkAndChangeRiskyUsername.
   */
  private static final String TEMPORARY_USER_NAME = ".";

  /**
   * Passed as the property type argument when updateFieldsInActiveDocument adds a missing custom
   * property.
   */
  private static final int MSO_PROPERTY_TYPE_STRING = 4;

  private final ActiveXComponent wordApp;

  private final WordFileEditServices services;

  private final WordFileEditJavaScript javascript;

  /**
   * Kept so destroy can release the sink registered by openDocument; null until a document is
   * opened.
   */
  private DispatchEvents eventHandler;

  /**
   * Value read by saveAutosaveInterval and written back by restoreAutosaveInterval; null until a
   * capture succeeds.
   */
  private Variant origAutoSaveInterval;

  public WordImpl(final WordFileEditJavaScript javascript,
    final ActiveXComponent app, final WordFileEditServices services) {

    wordApp = app;

    this.services = services;
    this.javascript = javascript;
  }

  @Override
  public void setVisible(final boolean visible) {

    Dispatch.put(wordApp, "Visible", visible);
  }

  @Override
  public void openDocument(final WordFile wordFile,
    final WindowUtils windows, final WordIntegrationLogic logic) {

    // The sink is registered before Open is called, so events Word raises for the opened document
    // already reach WordEventSinkImpl.
    final WordEventSink wordEventSink = new WordEventSinkImpl(javascript,
      services, wordFile, this, windows, logic);
    this.eventHandler = new DispatchEvents(wordApp, wordEventSink);

    Dispatch documents = wordApp.getProperty("Documents").toDispatch();

    Dispatch
      .call(documents, "Open", new Object[] { wordFile.getFullPath() })
      .toDispatch();
  }

  @Override
  public void updateFieldsInActiveDocument(
    Map<String, String> nameValuePairs) {

    Dispatch document = getActiveDocument();

    // Properties are only touched when pairs are given, but the field update at the end runs even
    // for an empty map.
    if (nameValuePairs.size() > 0) {
      // Add the 'nameValue' parameters here to any custom 'nameValue' fields
      // in the document.
      Dispatch customDocumentProperties = Dispatch.get(document,
        "CustomDocumentProperties").toDispatch();

      for (Map.Entry<String, String> entry : nameValuePairs.entrySet()) {

        String name = entry.getKey();

        // Check if property exists
        Set<String> propertyNames =
          extractPropertyNames(customDocumentProperties);

        // Names are re-read for every entry, so properties added by earlier iterations count. A
        // missing name is first added with the placeholder value 'Undefined'; a COM failure of
        // that Add is swallowed and the lookup below decides. Example: for {Author=X} in a
        // document without Author, Add creates Author='Undefined', ITEM then finds it and its
        // value becomes X.
        if (!propertyNames.contains(name)) {
          services.trace(
            services.getParameter("Messsage.Error.Reading.Property"), name);

          try {
            Dispatch
              .call(customDocumentProperties, "Add",
                new Object[] { name,
                  // linkToContent
                  Boolean.FALSE,
                  // MsoPropertyType
                  Integer.valueOf(MSO_PROPERTY_TYPE_STRING),
                  // value
                  "Undefined"
                });

          } catch (ComFailException cfe) {
            // Ignored; the property is looked up again below.
          }
        }

        Variant prop =
          Dispatch.call(customDocumentProperties, "ITEM",
            new Object[] { name });

        // A null result from ITEM means the property still does not exist, so it is added here
        // through a second route that carries the real value instead of the placeholder.
        if (prop.isNull()) {
          // Get MsoPropertyType
          ActiveXComponent office =
            new ActiveXComponent("Microsoft.Office.Core");
          Dispatch msoDocPropertiesEnum =
            office.getProperty("MsoDocProperties").toDispatch();
          String msoPropertyTypeString =
            Dispatch.get(msoDocPropertiesEnum, "msoPropertyTypeString")
              .getString();

          Dispatch
            .call(customDocumentProperties, "Add",
              new Object[] { name,
                // linkToContent
                Boolean.FALSE,
                msoPropertyTypeString,
                // value
                entry.getValue() });

        } else {
          Dispatch.put(prop.toDispatch(), "value", entry.getValue());
        }
      }
    }
    // Fields.
    Dispatch fields = Dispatch.get(document, "Fields").toDispatch();
    // Recomputes the document's fields after the property changes.
    Dispatch.call(fields, "Update");
  }

  private Dispatch getActiveDocument() {

    return wordApp.getProperty("ActiveDocument").getDispatch();
  }

  @Override
  public void activate() {

    Dispatch.call(wordApp, "Activate");
  }

  @Override
  public void displayStatusBar(final boolean show) {

    Dispatch.put(wordApp, "DisplayStatusBar", show);
  }

  @Override
  public void setActiveDocumentCaption(final String caption) {

    Dispatch document = getActiveDocument();
    Dispatch windows = Dispatch.get(document, "Windows").getDispatch();

    // Word's Windows collection is 1-based, so item 1 is the first window showing the active
    // document.
    Dispatch docWindow =
      Dispatch.call(windows, "ITEM", new Object[] { Integer.valueOf(1) })
        .getDispatch();

    Dispatch.put(docWindow, "Caption", caption);
  }

  @Override
  public void maximizeActiveWindow() {

    Dispatch activeWindow = wordApp.getProperty("ActiveWindow").getDispatch();
    final int wdWindowStateMaximize = 1;
    Dispatch.put(activeWindow, "WindowState", wdWindowStateMaximize);
  }

  @Override
  public void setStatusMessage(String message) {

    // hasExited returning 1 marks a Word process that is gone; the status bar is only written
    // while Word runs, otherwise the call is traced and dropped.
    final boolean hasExited = Dispatch.hasExited(wordApp) == 1;

    if (!hasExited) {
      wordApp.setProperty("StatusBar", message);
    } else {
      services.trace("setStatusMessage() "
        + services.getParameter("Message.Call.Ignored"));
    }

  }

  @Override
  public void saveActiveDocument() {

    final Dispatch activeDocument =
      wordApp.getProperty("ActiveDocument").getDispatch();
    services
      .trace("saveActiveDocument(). "
        + services.getParameter("Message.Save.Active.Doc"));

    Dispatch.call(activeDocument, "Save");
  }

  @Override
  public void restoreAutosaveInterval() {

    // Writes back whatever saveAutosaveInterval captured; any failure goes to services.error
    // instead of being thrown.
    checkAndChangeRiskyUsername();

    try {
      services.trace(
        services.getParameter("Message.Restore.Autosave"),
        origAutoSaveInterval);
      wordApp.getPropertyAsComponent("Options").setProperty("SaveInterval",
        origAutoSaveInterval);
      services
        .trace(services.getParameter("Message.AutoSave.Restored"));
    } catch (Exception e) {
      services.error(e,
        services.getParameter("Message.Autosave.Cannot.Restored"));
    }
  }

  @Override
  public void destroy() {

    // Null when openDocument was never called, so there is no sink to release.
    if (eventHandler != null) {
      eventHandler.safeRelease();
    }
  }

  @Override
  public int getDocCount() {

    // An exited Word counts as having 0 documents, so the count is only read from a running
    // instance.
    if (Dispatch.hasExited(wordApp) != 1) {
      return wordApp.getPropertyAsComponent("Documents")
        .getPropertyAsInt("count");
    }

    return 0;
  }

  @Override
  public void quit() {

    // Quit is only sent while Word still runs; a second call after Word has exited just traces.
    if (Dispatch.hasExited(wordApp) != 1) {
      services
        .trace(services.getParameter("Message.Closing.Down.MSWord"));
      wordApp.invoke("Quit", new Variant[] {});

    } else {
      services
        .trace(services.getParameter("Message.Ignoring.Quit.Request"));
    }
  }

  @Override
  public void saveAutosaveInterval() {

    checkAndChangeRiskyUsername();

    try {
      services.trace(services.getParameter("Message.Saving.AutoSave"));
      // Must run before disableAutoSave, which sets the interval to 0; capturing afterwards would
      // store 0 and restoreAutosaveInterval would then leave autosave off.
      origAutoSaveInterval = wordApp.getPropertyAsComponent("Options")
        .getProperty("SaveInterval");
      services.trace(
        services.getParameter("Message.Saving.AutoSave.Interval"),
        origAutoSaveInterval);
    } catch (Exception e) {
      services.error(e,
        services.getParameter("Message.AutoSave.Cannot.Saved"));
    }
  }

  @Override
  public void disableAutoSave() {

    checkAndChangeRiskyUsername();

    try {
      services.trace(services.getParameter("Message.Disabling.AutoSave"));
      // An interval of 0 turns Word's timed autosave off.
      wordApp.getPropertyAsComponent("Options").setProperty("SaveInterval",
        0);
      services.trace(services.getParameter("Message.Autosave.Disabled"));
    } catch (Exception e) {
      services.error(e,
        services.getParameter("Message.Cannot.Disable.AutoSave"));
    }
  }

  /**
   * Replaces an empty Word user name with a temporary one.
   */
  private void checkAndChangeRiskyUsername() {

    final String userName = wordApp.getProperty("UserName").getString();

    // Only an empty name is replaced; a non-empty one is left as is and traced. Example: ''
    // becomes '.', while 'editor' stays 'editor'.
    if (userName.length() == 0) {
      services.trace(
        services.getParameter("Message.Changing.Username"),
        userName);
      wordApp.setProperty("UserName", TEMPORARY_USER_NAME);
      services.trace(
        services.getParameter("Message.Set.Username"),
        TEMPORARY_USER_NAME);
    } else {
      services.trace(
        services.getParameter("Message.Username.Valid"), userName);
    }
  }

  private void restoreUsername(final String name) {

    try {
      services.trace(services.getParameter("Message.Restore.Username"),
        name);
      wordApp.setProperty("UserName", name);
      services.trace(services.getParameter("Message.Username.Restored"));
    } catch (Exception e) {
      services.error(e,
        services.getParameter("Message.Error.Restore.Username"));
    }
  }

  @Override
  public int getAppVersion() {

    // The major version is the text before the first dot, e.g. '14.0' gives 14 and '12' with no
    // dot gives 12; a non-numeric major part makes parseInt throw NumberFormatException.
    // WordEventSinkImpl compares this number with 10.
    final String version = wordApp.getProperty("version").getString();
    final int indexOfDot = version.indexOf('.');
    final boolean hasMinorVersion = indexOfDot > 0;
    final String majorVersion =
      hasMinorVersion ? version.substring(0, indexOfDot) : version;
    return Integer.parseInt(majorVersion);
  }

  @Override
  public void markTemplateAsSaved() {

    wordApp.getPropertyAsComponent("NormalTemplate").setProperty("Saved",
      true);
  }

  /**
   * Obtains the names of all custom document properties.
   * 
   * @param customDocumentProperties The custom document properties 'Dispatch'
   * object
   * 
   * @return a {@link Set} of property names
   */
  private static Set<String> extractPropertyNames(
    final Dispatch customDocumentProperties) {

    // COM collection items are numbered from 1 to Count, so the loop includes Count; an empty
    // collection yields an empty set.
    final int propertyCount =
      Dispatch.call(customDocumentProperties, "Count").getInt();
    final Set<String> propertyNames = new HashSet<String>(propertyCount);
    for (int i = 1; i <= propertyCount; i++) {
      final Variant property = Dispatch.call(customDocumentProperties,
        "Item", new Object[] { Integer.valueOf(i) });
      final String propertyName =
        Dispatch.get(property.getDispatch(), "Name").getString();
      propertyNames.add(propertyName);
    }
    return propertyNames;
  }

}
