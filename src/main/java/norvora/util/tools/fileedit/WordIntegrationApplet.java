/*
 * Wires the Word editing session into the browser page and also serves as the shared services
 * object, logging, showing error dialogs and holding the session flags passed to the logic and
 * event sinks. start installs the JACOB native library once per loaded class, connects to Word,
 * captures and then disables autosave, picks IE or non-IE window handling, and opens a fresh
 * temporary document through the logic object. stop unwinds this: the logic handles the applet
 * window quit, event handlers are released, Word quits if no documents are left, and the temporary
 * file is deleted.
 */
package norvora.util.tools.fileedit;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.DispatchEvents;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

import org.apache.commons.io.IOUtils;

/**
 * An applet to orchestrate a new microsoft word document. Document contents can be saved back into
 * the textarea it was invoked from.
 */
public class WordIntegrationApplet extends Applet implements
  WordFileEditServices {

  private static final long serialVersionUID = 252445070014955337L;

  /**
   * Suffix of the temporary document created in start; the prefix is 'wia_'.
   */
  private static final String TEMP_FILE_EXTENSION = ".norvoraDoc";

  /**
   * Static, so the native library install in start happens once for all instances of this class,
   * guarded by the class lock.
   */
  private static boolean isJacobDLLUtilInstalled = false;

  private transient WordFileEditJavaScript javascript;

  private ActiveXComponent wordApp;

  private transient Word word;

  private File tempFile;

  private transient WordIntegrationLogic logic;

  private transient WindowUtils windowUtils;

  private boolean isDocumentClosing;

  private boolean isDocumentSaving;

  private boolean isMainAppWindowClosing;

  private boolean isAppletWindowClosing;

  private DispatchEvents mainAppIeEventHandler;

  private boolean isReturningAfterError; // flag to govern events if on
                                         // returning after an error

  private boolean isReturning; // flag set while returning to the application

  private boolean isDocumentOpen;

  private DispatchEvents appletIeEventHandler;

  /**
   * Time pattern in every log prefix; 'S' prints milliseconds unpadded, so 45 ms shows as '.45'
   * and 450 ms as '.450'.
   */
  private final DateFormat traceDateTimeFormat =
    new SimpleDateFormat("HH:mm:ss.S");

  private boolean isUsingIEBrowser;

  @Override
  public void start() {

    // The flag is static, so the class is the lock that applet instances share.
    synchronized (WordIntegrationApplet.class) {

      if (!isJacobDLLUtilInstalled) {
        try {
          // On failure the cause is wrapped in a RuntimeException and the flag stays false, so a
          // later start tries again.
          JacobDLLUtil.installDll(this);
          isJacobDLLUtilInstalled = true;
        } catch (final IOException e) {
          throw new RuntimeException(getParameter("Message.IO.Error"), e);
        } catch (final UnsatisfiedLinkError e) {
          throw new RuntimeException(
            getParameter("Message.UnsatisfiedLink.Error"), e);
        }
      }
    }

    this.javascript = new JavaScriptImpl(JSObject.getWindow(this), this);

    // 1) Create MS Word Application connection
    try {
      wordApp = new ActiveXComponent("Word.Application");
    } catch (final Exception e1) {
      // A failed connection is only reported; start carries on with wordApp unset.
      error(e1, getParameter("wfectl.19"));
    }
    this.word = new WordImpl(javascript, wordApp, this);

    // 1.1) Disable autosave in word
    word.saveAutosaveInterval();
    // The capture must precede disableAutoSave so the interval saved is the user's setting and not
    // 0.
    word.disableAutoSave();

    this.isUsingIEBrowser = javascript.usingIEBrowser();

    this.logic = new WordIntegrationLogicImpl(javascript);

    // Only with Internet Explorer are COM event handlers attached to the main application window
    // and the applet window; the non-IE path has none, which is why stop checks both handlers for
    // null.
    if (isUsingIEBrowser) {
      trace(getParameter("Message.Using.IE"));
      this.windowUtils =
        new WindowUtilsIEImpl(javascript, this);
      this.mainAppIeEventHandler =
        new DispatchEvents(windowUtils.getMainApplicationWindow(),
          new MainApplicationIeEventSinkImpl(javascript, this, word,
            windowUtils, logic),
          "InternetExplorer.Application");
      this.appletIeEventHandler = new DispatchEvents(
          windowUtils.getAppletWindow(), new AppletIeEventSinkImpl(this,
              javascript, word, windowUtils, logic),
          "InternetExplorer.Application");
    } else {
      trace(getParameter("Message.Using.Non.IE"));
      this.windowUtils =
        new WindowUtilsNonIEImpl(this);
    }

    // 2) Open a new blank document in MS Word
    try {
      trace(getParameter("Message.Create.Temp.Word"));
      tempFile = File.createTempFile("wia_", TEMP_FILE_EXTENSION);
      final WordFile wordFile = new WordFileImpl(tempFile);

      // The logic receives this applet as its services, so the flags and logging of this class are
      // what it uses while opening.
      logic.openDocument(wordFile, word, javascript, this, windowUtils);

    } catch (final IOException e) {
      error(e);
    }
  }

  @Override
  public void stop() {

    // Runs first, while word, javascript and windowUtils are still set, because those references
    // are cleared further down.
    logic.handleAppletWindowQuit(word, this, javascript, windowUtils);
    windowUtils.showmainApplicationWindow();

    if (mainAppIeEventHandler != null) {
      mainAppIeEventHandler.safeRelease();
    }

    if (appletIeEventHandler != null) {
      appletIeEventHandler.safeRelease();
    }

    // Word is quit only when no document remains open in it; WordImpl also reports 0 when Word has
    // already exited, and quit then only traces.
    if (word.getDocCount() == 0) {
      word.quit();
    }

    // Releases the Word event sink registered when the document was opened.
    word.destroy();

    word = null;
    wordApp = null;
    javascript = null;
    windowUtils = null;

    // A failed delete is only traced, and the file is left behind. There is no file when start
    // could not create it.
    if (tempFile != null && !tempFile.delete()) {
      trace(getParameter("Message.Cannot.Delete.Temp.File"),
        tempFile);
    }

    super.stop();
  }

  public void mainApplicationWindowNavigation() {

    // Nothing to do.
  }

  public void mainApplicationPageLoaded(final String url) {

    trace(getParameter("Message.Load.Event"), url);

    logic.handleMainAppPageLoaded(url, this, javascript, windowUtils,
      word);
  }

  public void mainApplicationPageUnloaded() {

    trace(getParameter("Message.Unload.Event"));

    logic.handleMainApplicationQuit(this, javascript, word, windowUtils);
  }

  @Override
  public void error(final Throwable throwable, final Object... message) {

    // Arguments are shown as a list, e.g. ('Save failed', 3) becomes '[Save failed, 3]', and no
    // arguments give '[]'. The text goes to standard error, and the stack trace is printed there
    // once and again into a buffer for the dialog.
    String argsString = Arrays.asList(message).toString();
    StringBuilder buffer = new StringBuilder();
    decorateTracePrefix(getParameter("Message.Error.Uppercase"), buffer);

    buffer.append(argsString);
    System.err.print(buffer.toString());
    throwable.printStackTrace();

    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(out);
    throwable.printStackTrace(ps);
    ps.flush();
    String stackTrace = out.toString();
    IOUtils.closeQuietly(ps);

    // The dialog body is the argument list plus the full stack trace; the title joins the
    // Message.Error.Lowercase text and the throwable's localized message with ': '.
    JOptionPane.showMessageDialog(this, argsString + "\n" + stackTrace,
      getParameter("Message.Error.Lowercase") + ": "
        + throwable.getLocalizedMessage(),
      JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void error(final Throwable throwable) {

    // Delegates with an empty argument array, so the dialog body starts with '[]'.
    error(throwable, new Object[] {});
  }

  @Override
  public void error(final String message) {

    StringBuilder buffer = new StringBuilder();
    decorateTracePrefix(getParameter("Message.Error.Uppercase"), buffer);
    buffer.append(message);
    // Unlike the other dialogs, the title here is the literal 'Error' and nothing is written to
    // the console.
    JOptionPane.showMessageDialog(this, buffer.toString(), "Error",
      JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void alert(final String message) {

    StringBuilder buffer = new StringBuilder();
    decorateTracePrefix(getParameter("Message.Alert.Uppercase"), buffer);
    buffer.append(message);
    System.out.println(buffer.toString());
    // The console line carries the prefix and time, while the dialog shows the bare message.
    JOptionPane.showMessageDialog(this, message,
      getParameter("Message.Alert.Lowercase"),
      JOptionPane.WARNING_MESSAGE);
  }

  @Override
  public void trace(final String message, final Object... arguments) {

    StringBuilder buffer = new StringBuilder();
    decorateTracePrefix(getParameter("Message.Trace.Uppercase"), buffer);
    // The message is a String.format pattern filled with the arguments, so a literal percent sign
    // in it has to be written as '%%'.
    buffer.append(String.format(message, arguments));

    System.out.println(buffer.toString());
  }

  private void decorateTracePrefix(final String prefix,
    final StringBuilder buffer) {

    // Produces '<prefix>: HH:mm:ss.S - ' ahead of each log line; prefixes come from getParameter,
    // which this class inherits from Applet.
    buffer.append(prefix).append(": ")
      .append(traceDateTimeFormat.format(new Date())).append(" - ");
  }

  @Override
  public boolean isDocumentClosing() {

    return isDocumentClosing;
  }

  @Override
  public void setDocumentClosing(final boolean isClosing) {

    // Each flag setter traces the new value before storing it.
    trace(getParameter("Message.Set.Doc.Closing"),
      Boolean.toString(isClosing));
    this.isDocumentClosing = isClosing;
  }

  @Override
  public boolean isDocumentSaving() {

    return isDocumentSaving;
  }

  @Override
  public void setDocumentSaving(final boolean isSaving) {

    trace(getParameter("Message.Set.Doc.Saving"),
      Boolean.toString(isSaving));
    this.isDocumentSaving = isSaving;
  }

  @Override
  public boolean isMainApplicationWindowClosing() {

    return isMainAppWindowClosing;
  }

  @Override
  public void setMainApplicationWindowClosing(final boolean isClosing) {

    trace(getParameter("Message.Set.Main.Win.Closing"),
      Boolean.toString(isClosing));
    this.isMainAppWindowClosing = isClosing;
  }

  @Override
  public boolean isAppletWindowClosing() {

    return isAppletWindowClosing;
  }

  @Override
  public void setAppletWindowClosing(final boolean isClosing) {

    trace(getParameter("Message.Set.Applet.Win.Closing"),
      Boolean.toString(isClosing));
    this.isAppletWindowClosing = isClosing;
  }

  @Override
  public boolean isReturningToApplication() {

    return isReturning;
  }

  @Override
  public void setReturningToApplication(final boolean isReturning) {

    trace(getParameter("Message.Set.Returning"), isReturning);
    this.isReturning = isReturning;
  }

  @Override
  public boolean isReturningAfterError() {

    return isReturningAfterError;
  }

  @Override
  public void setReturningAfterError(final boolean isReturningAfterError) {

    trace(getParameter("Message.Set.Returning.Error"),
      Boolean.toString(isReturningAfterError));
    this.isReturningAfterError = isReturningAfterError;
  }

  @Override
  public boolean isDocumentOpen() {

    return isDocumentOpen;
  }

  @Override
  public void setDocumentOpen(final boolean isOpen) {

    trace(getParameter("Message.Set.Doc.Open"), Boolean.toString(isOpen));
    this.isDocumentOpen = isOpen;
  }
}
