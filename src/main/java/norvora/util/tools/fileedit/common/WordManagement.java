package norvora.util.tools.fileedit.common;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.DispatchEvents;
import com.jacob.com.Variant;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;

/**
 * <p>
 * The WordManagement class manages the life-cycle of the Word application
 * instance, together with its files and document elements.
 * </p>
 * <ul>
 * <li>Initializes Word and notifies the front-end of its presence and version.
 * <li>Gets details from a details file and transfers Word data to the client
 * application.</li>
 * <li>Encodes the document to Base64</li>
 * <li>Processes save and close events and notifies the front-end of actions to
 * be taken.</li>
 * <li>Terminates the Word application and cleans up files and objects.</li>
 * <li>Handles Word document property insertion, retrieval, and files, in
 * addition to the selection or bookmark.</li>
 * </ul>
 */
public final class WordManagement {

  // ___________________________________________________________________________
  /**
   * The front-end reference is cached by this static reference
   */
  private static FileEditFrontEndAPI frontEndRef;

  // ___________________________________________________________________________
  /**
   * The Word application instance is cached as a static reference
   */
  private static ActiveXComponent wordRef;

  // ___________________________________________________________________________
  /**
   * A handle is declared to manage events from the Word object
   */
  private static DispatchEvents handler;

  // ___________________________________________________________________________
  /**
   * The document received from the client application must be
   * temporarily saved to a file and this static holds its location.
   */
  private static File docFileRef;

  // ___________________________________________________________________________
  /**
   * Allows the application to access the SystemTray used to display
   * the program icon when minimized.
   */
  private static SystemTray trayRef;

  // ___________________________________________________________________________
  /**
   * Assisted access to the iconized task
   */
  private static TrayIcon trayIcon;

  // ___________________________________________________________________________
  /**
   * Holds the details (name/value pairs) for eventually inserting into the
   * document
   */
  private static Map<String, String> dtls = new HashMap<String, String>();

  // ___________________________________________________________________________
  /**
   * Flag that tracks save events fired at startup so they can be ignored
   */
  private static boolean isStartupSave;

  // ___________________________________________________________________________
  /**
   * Flag that tracks save events fired at end up so they can be ignored
   */
  private static boolean isEndupSave;

  // ___________________________________________________________________________
  /**
   * Set when the document close is triggered by quit() so the resulting close
   * event is ignored
   */
  private static boolean hardQuit = false;

  // ___________________________________________________________________________
  /**
   * String message used to report successful details processing
   */
  static final String kDetailsProcessMessageString = "Details processed: "; //$NON-NLS-1$

  // ___________________________________________________________________________
  /**
   * String used to hide details from the general logs
   */
  static final String kDetailsRedactedMessage = "DETAILS_REDACTED_MESSAGE"; //$NON-NLS-1$

  // ___________________________________________________________________________
  /**
   * Word document type for custom properties
   */
  private static final int kPropTypeString = 4;

  // ___________________________________________________________________________
  /**
   * Saves initial user autosave setting for later restoration
   */
  static Variant origAutoSaveInterval;

  // ___________________________________________________________________________
  /** Private constructor as static utility class */
  private WordManagement() {
  }

  // ___________________________________________________________________________
  /**
   * Stores the reference to the front end supplied at startup
   *
   * @param frontEnd
   */
  public static void setFrontEnd(FileEditFrontEndAPI frontEnd) {
    // This must be called before any other method, because all of them report through this
    // reference.
    frontEndRef = frontEnd;
  }

  // ___________________________________________________________________________
  /**
   * Intitializes Word and notifies the front-end of its presence and version.
   *
   * @return true if the initialization was successful.
   */
  public static boolean initWordApp(boolean trayReport) {
    frontEndRef.displayInfo("Msg.Init.Word");
    // This starts or attaches to Word through COM. Every later Word call uses this static
    // reference.
    wordRef = new ActiveXComponent("Word.Application");
    frontEndRef.displayInfo("Msg.Word.Found");
    frontEndRef.logMessage("MS Word " //$NON-NLS-1$
        + FileEditRuntimeUtils.getAppVersion(wordRef) + " installed"); //$NON-NLS-1$

    // When trayReport is false or the tray is unsupported, trayIcon stays null and status messages
    // are passed a null icon.
    if (SystemTray.isSupported() && trayReport) {
      try {
        Image icon = ImageIO.read(WordManagement.class
            .getResource("/norvora/util/tools/fileedit/common/doc32.png")); //$NON-NLS-1$
        trayRef = SystemTray.getSystemTray();
        trayIcon = new TrayIcon(icon);
        trayIcon.setToolTip("IBM Norvora Word Integration Assistant"); //$NON-NLS-1$
        trayIcon.setImageAutoSize(true);
        trayRef.add(trayIcon);
      } catch (IOException | AWTException iao) {
        // Do nothing - the tray icon is optional
      }
    }
    // This always returns true. A failure to create the Word component surfaces as an exception
    // instead.
    return true;
  }

  // ___________________________________________________________________________
  /**
   * Instantiates the event handler class, opens the temporary file containing
   * the supplied document and populates the designated fields with details.
   *
   * Also handles delivery of program window to the front, saving the document,
   * and a status message insertion into the Word UI.
   *
   */
  public static void openWordApplication() {
    // Create the event handler for the application
    WordEventSink wordEventHandler = new WordEventSink(frontEndRef);
    // The handler is registered before the document is opened and saved below so that those events
    // reach the sink. It is kept in a static field so quit() can release it.
    handler = new DispatchEvents(wordRef, wordEventHandler);

    // Get the active document and activate it
    Dispatch documents = wordRef.getProperty("Documents").toDispatch(); //$NON-NLS-1$
    // The document returned by Open is not kept. setDocFields relies on the newly opened file
    // being the ActiveDocument.
    Dispatch.call(documents, "Open", docFileRef.getAbsolutePath()).toDispatch(); //$NON-NLS-1$

    // Initialization operations
    FileEditRuntimeUtils.prepareWord(wordRef, frontEndRef);
    // Properties are written before the Save below, so the saved temporary file already contains
    // them.
    Dispatch activeDocument = setDocFields();
    Dispatch activeWindow = wordRef.getProperty("ActiveWindow").getDispatch(); //$NON-NLS-1$
    // If we are not testing we set the isStartupSave flag
    // as we know it will fire below
    boolean isTesting =
        Boolean.parseBoolean(System.getProperty("word.file.edit.test", "false"));
    if (!isTesting) {
      // The Save below fires a save event. Setting this flag first makes handleDocumentSave ignore
      // that event instead of reporting a local save to the front end.
      isStartupSave = true;
    }
    Dispatch.call(activeDocument, "Save");
    bringToFront(activeWindow);
    FileEditRuntimeUtils.setStatusMessage(wordRef, trayIcon,
        frontEndRef.getMessage("Word.Status.Init.Notification"));
  }

  // ___________________________________________________________________________
  /**
   * Sets the reference to a temporary file containing the data from the
   * document.
   *
   * @param dRef
   *          Reference to a temporary file
   */
  public static void setDocument(File dRef) {
    docFileRef = dRef;
  }

  // ___________________________________________________________________________
  /**
   * Inserts the details previously saved from a details file into the document
   * data, and returns a reference to the Word document
   *
   * @return Dispatch A Dispatch reference to the document
   */
  private static Dispatch setDocFields() {

    Dispatch document = wordRef.getProperty("ActiveDocument").getDispatch(); //$NON-NLS-1$
    if (!dtls.isEmpty()) {
      Dispatch customDocumentProperties =
          Dispatch.get(document, "CustomDocumentProperties").toDispatch(); //$NON-NLS-1$
      Set<String> docProps = extractPropertyNames(customDocumentProperties);
      Set<Entry<String, String>> entries = dtls.entrySet();

      for (Entry<String, String> entry : entries) {
        String name = entry.getKey();
        if (!docProps.contains(name)) {
          frontEndRef.logMessage("Property " + name + " absent in document, adding");
          // We are adding the property
          try {
            // The property is created with the placeholder "Undefined". The lookup below then
            // assigns the real value. A failed Add is ignored here and handled by the null branch.
            Dispatch.call(customDocumentProperties, "Add", //$NON-NLS-1$
                name, false, kPropTypeString, "Undefined"); //$NON-NLS-1$
          } catch (ComFailException e) {
            // Do nothing special
          }
        }
        // If the property is still missing after the attempt above, it is added again using the
        // Office string type and carrying its value directly.
        Variant prop = Dispatch.call(customDocumentProperties, "ITEM", name); //$NON-NLS-1$
        if (prop.isNull()) {
          Dispatch.call(customDocumentProperties, "Add", name, false, //$NON-NLS-1$
              kPropTypeString, entry.getValue());
        } else {
          Dispatch.put(prop.toDispatch(), "value", entry.getValue());
        }
      }
      // Refreshing the fields makes any field bound to these properties show the new values.
      Dispatch fields = Dispatch.get(document, "Fields").toDispatch();
      Dispatch.call(fields, "Update");
    }
    return document;
  }

  // ___________________________________________________________________________
  /**
   * Extracts the names of the supplied properties from the supplied list.
   *
   * @param customDocumentProperties
   *          Dispatch referring to custom document properties
   * @return Set containing property names
   */
  private static Set<String> extractPropertyNames(Dispatch customDocumentProperties) {
    int propertyCount = Dispatch.call(customDocumentProperties, "Count").getInt();
    Set<String> propertyNames = new HashSet<String>(propertyCount);
    // COM collections are 1-based, so the loop runs from 1 through Count inclusive.
    for (int i = 1; i <= propertyCount; ++i) {
      Variant property =
          Dispatch.call(customDocumentProperties, "Item", new Integer(i));
      String propertyName =
          Dispatch.get(property.getDispatch(), "Name").getString(); //$NON-NLS-1$
      propertyNames.add(propertyName);
    }
    return propertyNames;
  }

  // ___________________________________________________________________________
  /**
   * Gets details from the details file name passed in the supplied File object.
   * When completed, the file is deleted and all received details are stored
   * for insertion into the document name/value fields.
   *
   * @param dtlsFileRef
   *          Reference to temporary file containing details
   */
  static void processDetailsFile(File dtlsFileRef) {
    frontEndRef.logMessage("Getting details from " //$NON-NLS-1$
        + dtlsFileRef.getAbsolutePath().replace(File.separator, "|"));
    InputStream in = null;

    try {
      in = new FileInputStream(dtlsFileRef);
      BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8")); //$NON-NLS-1$
      // Only the first line of the file is read. Any further lines are ignored.
      String details = br.readLine();
      if (details != null) {
        processDetails(details);
        frontEndRef.logMessageRedacted(kDetailsProcessMessageString + details,
            kDetailsProcessMessageString + kDetailsRedactedMessage);
      } else {
        frontEndRef.logMessage("No details found in file"); //$NON-NLS-1$
      }
    } catch (FileNotFoundException e) {
      frontEndRef.logMessage("Log no details file"); //$NON-NLS-1$
      frontEndRef.logError(e);
    } catch (IOException e) {
      frontEndRef.feedBack("CANNOT_READ_FILE"); //$NON-NLS-1$
      frontEndRef.logError(e);
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        // The details file is deleted whether or not reading succeeded. The delete is skipped only
        // if closing the stream throws.
        dtlsFileRef.delete();
      } catch (IOException e) {
        frontEndRef.logError(e);
      }
    }
  }

  // ___________________________________________________________________________
  /**
   * Processes the supplied dtlsData containing the details received from the
   * web application in the format name#|#value#|#...
   *
   * @param dtlsData
   *          String containing properties
   */
  static void processDetails(String dtlsData) {
    String detailsString = dtlsData;

    String bookmarkString = ""; //$NON-NLS-1$
    StringTokenizer dtlsSplit = null;
    // Parse bookmarks if present
    int bStart;
    // When a ">" is present, everything after the first ">" except the final character is split on
    // ">" into bookmark name/value pairs. The detail text keeps only what lies before the
    // character preceding the ">".
    if ((bStart = detailsString.indexOf(">")) > -1) { //$NON-NLS-1$
      bookmarkString = detailsString.substring(bStart + 1, detailsString.length() - 1);
      detailsString = detailsString.substring(0, bStart - 1);
      dtlsSplit = new StringTokenizer(bookmarkString, ">"); //$NON-NLS-1$
      while (dtlsSplit.hasMoreTokens()) {
        // Tokens are taken two at a time, so the bookmark text must hold an even number of tokens.
        // Names repeated here or in the details below overwrite earlier values, and entries stay
        // in the static map across calls.
        dtls.put(dtlsSplit.nextToken(), dtlsSplit.nextToken());
      }
    }
    // A trailing "#|#" separator is stripped; otherwise exactly one trailing character is dropped.
    // The input is expected to be non-empty and terminated this way.
    if (detailsString.endsWith("#|#")) { //$NON-NLS-1$
      detailsString = detailsString.substring(0, detailsString.length() - 3);
    } else {
      detailsString = detailsString.substring(0, detailsString.length() - 1);
    }
    // For example, "a#|#1#|#b#|#2#|#" becomes "a#|#1#|#b#|#2", which splits into [a, 1, b, 2] and
    // gives a=1 and b=2.
    String[] nextStringSplit = detailsString.split("#\\|#"); //$NON-NLS-1$
    // The bound length - 1 skips a final name that has no value, so a split result of [a, 1, b]
    // stores only a=1.
    for (int i = 0; i < nextStringSplit.length - 1; i += 2) {
      dtls.put(nextStringSplit[i], nextStringSplit[i + 1]);
    }
    frontEndRef.displayInfo("Msg.Doc.Init.Success");
  }

  // ___________________________________________________________________________
  /**
   * Writes data from the supplied words document stream to a temporary
   * file.
   *
   * @param wordDataStream
   *          ReadableByteChannel of Word data
   * @return boolean flag indicating success of operation
   */
  static boolean writeTempFile(ReadableByteChannel wordDataStream) {

    FileOutputStream fos = null;
    FileChannel chOut = null;

    try {
      // Save the document data to a temporary file
      docFileRef = File.createTempFile("wia_", ".norvoraDoc"); //$NON-NLS-1$
      fos = new FileOutputStream(docFileRef);
      chOut = fos.getChannel();
      // Copying starts at position 0 and transfers at most Integer.MAX_VALUE bytes. A larger
      // stream is written only up to that size.
      chOut.transferFrom(wordDataStream, 0, Integer.MAX_VALUE);
    } catch (IOException e) {
      frontEndRef.feedBack("FILE_WRITE_FAILURE");
      frontEndRef.logError(e);
      return false;
    } finally {
      try {
        if (chOut != null) {
          chOut.close();
        }
        if (fos != null) {
          fos.close();
        }
        // The source channel is closed here whether or not the write succeeded. Errors while
        // closing are ignored.
        wordDataStream.close();
      } catch (Exception e) {
      }
    }
    return true;
  }

  // ___________________________________________________________________________
  /**
   * Reads the previously saved document and sends the contents to the
   * application for processing.
   *
   * @param finalCommit
   *          True when this is the final commit of the session
   */
  public static void commitChanges(boolean finalCommit) {
    // An intermediate commit is sent only while the active document is our temporary file. The
    // final commit skips this check because the document may already be closed.
    if (!finalCommit) {
      Dispatch document = isOurDocument();
      if (document == null) {
        return;
      }
    }
    InputStream in = null;
    byte[] buffer = new byte[1024];
    int bytesRead;
    try {
      in = new FileInputStream(docFileRef);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // The whole file is buffered in memory before encoding.
      while ((bytesRead = in.read(buffer)) > -1) {
        output.write(buffer, 0, bytesRead);
      }
      try {
        in.close();
      } catch (IOException e) {
        frontEndRef.logError(e);
      }
      // Base64 output can contain "+", "/" and "=", which are URL-encoded next. For example, "+"
      // becomes "%2B", so the content survives being sent as a parameter.
      byte[] dataInBase64 = new Base64().encode(output.toByteArray());
      String urlEncodedContents =
          URLEncoder.encode(new String(dataInBase64), "UTF-8"); //$NON-NLS-1$
      FileEditConnector.commit(urlEncodedContents, finalCommit);
    } catch (UnsupportedEncodingException e) {
      // Cannot occur
      frontEndRef.logError(e);
    } catch (FileNotFoundException e) {
      // The temporary file no longer exists when this is reached, so the save arrived after
      // cleanup.
      frontEndRef.logMessage("Log.Late.Save");
      frontEndRef.logError(e);
    } catch (IOException e) {
      frontEndRef.feedBack("CANNOT_READ_FILE"); //$NON-NLS-1$
      frontEndRef.logError(e);
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        frontEndRef.logError(e);
      }
    }

  }

  // ___________________________________________________________________________
  /**
   * Processes the cancellation of the commit to the web application This
   * deletes the temporary file and notifies beyond that.
   */
  public static void cancelCommit() {
    deleteTempFile();
    frontEndRef.displayWarning("Msg.End.Sesssion");
    frontEndRef.feedBack("RETURN_TO_APP");
  }

  // ___________________________________________________________________________
  /**
   * Inserts text in the selection, into the document. If there is no
   * selection, the front-end is notified of the failure.
   *
   * @param text
   *          String to insert
   */
  public static void insertText(String text) {

    Dispatch selection = wordRef.getProperty("Selection").toDispatch();
    if (selection != null) {
      Dispatch.put(selection, "Text", text);
      // Moving right collapses the selection past the inserted text, so the next insert does not
      // overwrite it.
      Dispatch.call(selection, "MoveRight");
      frontEndRef.feedBack("PASTED_VAL");
    } else {
      frontEndRef.feedBack("PASTE_FAILED_NO_SELECTION");
    }
  }

  // ___________________________________________________________________________
  /**
   * Confirms that the document being processed is in fact the one for which
   * temporary data processing has begun.
   *
   * @return a Dispatch object encapsulating the document or null
   */
  private static Dispatch isOurDocument() {
    Dispatch document;
    try {
      document = wordRef.getProperty("ActiveDocument").getDispatch();
    } catch (ComFailException cmm) {
      return null;
    }

    if (document != null) {

      String documentName = Dispatch.get(document, "FullName").getString();

      // Word reports FullName using its own path form, so the comparison ignores case.
      if (docFileRef.getAbsolutePath().equalsIgnoreCase(documentName)) {
        return document;
      } else {
        frontEndRef.logMessage("Log.No.Active.Doc");
      }
    }
    return null;
  }

  // ___________________________________________________________________________
  /**
   * Deletes the document temporary file after a short delay. If the deletion
   * fails, the front-end is notified.
   */
  static void deleteTempFile() {
    final File file = docFileRef;
    /**
     * Implements runnable to delay the deletion of the temporary file
     */
    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          // The one-second wait gives Word time to release its handle on the file before deletion.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          System.err.println("Initialization thread interrupted");
          return;
        } finally {
          // This finally block runs even after an interrupt, so deletion is still attempted.
          // The file is the one that was current when the delete was asked for.
          if (file != null && !file.delete()) {
            frontEndRef.feedBack("TMP_DELETE_FAILURE");
          }
        }
      }

    });

    t.start();
  }

  // ___________________________________________________________________________
  /**
   * Handles the save (really, check for changes) in the document and notifies
   * the frontend of the action.
   *
   * @param document
   *          Dispatch object encapsulating document
   * @param cancel
   *          Variant save cancel flag (not used)
   */
  protected static void handleDocumentSave(Dispatch document, Variant cancel) {
    // Ignore the save if fired at startup or at end of session
    if (isStartupSave || isEndupSave) {
      // Only the startup flag is consumed here. Once isEndupSave is set, every later save event
      // also returns at this point.
      isStartupSave = false;
      return;
    }

    if (isOurDocument() != null) {
      FileEditRuntimeUtils.setStatusMessage(wordRef, trayIcon,
          frontEndRef.getMessage("Word.Status.Save.Notification"));
      frontEndRef.feedBack("LOCAL_SAVE"); //$NON-NLS-1$
    }
  }

  // ___________________________________________________________________________
  /**
   * Resets the status message in the word document back to an empty string.
   */
  public static void resetStatusMessage() {
    // A null icon is passed, so only Word's status text is reset.
    FileEditRuntimeUtils.setStatusMessage(wordRef, null, ""); //$NON-NLS-1$
  }

  // ___________________________________________________________________________
  /**
   * Brings the Word window to the front.
   *
   * @param activeWindow
   *          Window dispatch object
   */
  public static void bringToFront(Dispatch activeWindow) {
    Dispatch windowToMaximize = activeWindow;
    // A null argument falls back to Word's current active window.
    if (activeWindow == null) {
      windowToMaximize = wordRef.getProperty("ActiveWindow").getDispatch();
    }
    Dispatch.put(windowToMaximize, "WindowState", 1);
  }

  // ___________________________________________________________________________
  /**
   * Called when the document is closed. Saves our document, restores or quits
   * Word and removes the SystemTray icon. Finally, notifies the front-end of
   * the close.
   */
  protected static void handleDocClose() {
    // quit() sets this flag before closing the document itself, so that close is ignored and the
    // flag is cleared for the next one.
    if (hardQuit) {
      // The close was generated by us; no action required
      hardQuit = false;
      return;
    }
    // If there is a current document being edited in Word, we have
    // to save it. At this time, the web application is notified and
    // will act accordingly on the document data stored at the
    // temporary location.
    Dispatch document = isOurDocument();
    if (document != null) {
      // The save triggered during close must not be reported as a user save, so it is flagged
      // before calling Save.
      isEndupSave = true;
      Dispatch.call(document, "Save");
    }

    // If there are more documents, restore Word
    if (FileEditRuntimeUtils.getDocCount(wordRef) > 0) {
      FileEditRuntimeUtils.restore(wordRef);
    } else {
      // There are no more documents, quit Word
      if (Dispatch.hasExited(wordRef) != 1) {
        wordRef.invoke("Quit");
        wordRef = null;
      }
    }
    if (trayRef != null) {
      if (trayIcon != null) {
        trayRef.remove(trayIcon);
        trayIcon = null;
      }
      trayRef = null;
    }
    // This prompt is sent on every close that was not caused by quit(), whether or not the closed
    // document was ours.
    frontEndRef.feedBack("COMMIT_PROMPT");
  }

  // ___________________________________________________________________________
  /**
   * Called when the Word application is quitting; no action is taken.
   */
  protected static void handleWordQuit() {
    // Nothing yet
  }

  // ___________________________________________________________________________
  /**
   * Clean up and stream out. This disposes of the Word document, the Word
   * application instance, the SystemTray reference and associated icon in use.
   * The event handler is released and temporary document file deleted.
   *
   */
  public static void quit() {

    // Cleanup Word
    if (wordRef != null) {
      if (Dispatch.hasExited(wordRef) != 1) {
        // Close the active document without saving
        if (FileEditRuntimeUtils.getDocCount(wordRef) > 0) {
          try {
            Dispatch document = wordRef.getProperty("ActiveDocument").getDispatch(); //$NON-NLS-1$
            if (document != null) {
              // The flag is set before Close so that handleDocClose ignores the close event this
              // call produces.
              hardQuit = true;
              // Passing false closes the document without saving, discarding unsaved edits.
              Dispatch.call(document, "Close", new Variant(false)); //$NON-NLS-1$
            }
          } catch (ComFailException e) {
            // No action - there are no open documents
          }
        }
        // There are no more documents, quit Word
        if (FileEditRuntimeUtils.getDocCount(wordRef) == 0) {
          wordRef.invoke("Quit"); //$NON-NLS-1$
        }
      }
      // The reference is dropped even if Word had already exited.
      wordRef = null;
    }
    if (docFileRef != null) {
      deleteTempFile();
      docFileRef = null;
    }
    if (trayRef != null) {
      if (trayIcon != null) {
        trayRef.remove(trayIcon);
        trayIcon = null;
      }
      trayRef = null;
    }

    // The event handler is released last, after Word and the document are closed.
    if (handler != null) {
      handler.safeRelease();
      handler = null;
    }
  }
}
