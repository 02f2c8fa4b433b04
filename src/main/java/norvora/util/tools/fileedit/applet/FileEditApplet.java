package norvora.util.tools.fileedit.applet;

import norvora.util.tools.fileedit.common.FileEditConnector;
import norvora.util.tools.fileedit.common.FileEditConstants;
import norvora.util.tools.fileedit.common.FileEditFrontEndAPI;
import norvora.util.tools.fileedit.common.FileEditRuntimeUtils;
import norvora.util.tools.fileedit.common.WordManagement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.commons.codec.net.URLCodec;

/**
 * FileEdit applet implementation. Manages interaction between Word via JACOB and
 * the application server. Acts as the entry point for Java out to any
 * JavaScript running in the browser.
 */
@Deprecated
public class FileEditApplet extends JApplet implements FileEditFrontEndAPI {

  /**
   * Singleton to indicate whether JacobDLLUtils has been installed.  Initialized
   * in start().
   */
  private static boolean isJacobDLLUtilInstalled = false;

  private Border aroundBorder;
  private Vector messages;
  private JList listbox;
  private JScrollPane scrollPane;
  private JPanel displayPane;

  private JSObject jsSurroundings;


  private String paramString; // directly injected to URL as parameters
  private String secToken;      // secure token
  private String refererUrl;    // referer path
  private Executor executor;

  /**
   * Configuration parameters, queried via JavaScript and cached.
   */
  private final Map<String, String> config = new HashMap<String, String>();
  private static final long serialVersionUID = -7630786760023274134L;


  @Override
  public void init() {

    try {

      // The GUI is built on the event thread and awaited, so messages and listbox exist before
      // start logs anything. Failures are only printed, which leaves those fields null.
      SwingUtilities.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          try {
            createGUI();
          } catch (Exception e) {
            System.err.println("Creating GUI didn't complete successfully");
          }
        }
      });
    } catch (Exception e) {
      System.err.println("Failed to initialize applet!");
    }

    executor = Executors.newCachedThreadPool();
  }

  /**
   * Entry point called by browser
   */
  @Override
  public void start() {

    // evalJS returns null until this is set, so getMessage and getConfig fall back to keys and
    // null before this point.
    jsSurroundings = JSObject.getWindow(this);

    // Install the Jacob library only once.
    synchronized (FileEditApplet.class) {

      // The flag is static, so one install serves every applet instance in this class loader. It
      // is set only after installDll returns, so a failed install is tried again on the next
      // start.
      if (isJacobDLLUtilInstalled == false) {

        // Initialize Jacob library access

        try {

          FileEditRuntimeUtils.installDll(this);
          isJacobDLLUtilInstalled = true;
        } catch (IOException e) {

          // A failed install aborts start with a localized message and keeps the cause.
          throw new RuntimeException(getMessage("Log.IO.Error"), e);
        } catch (UnsatisfiedLinkError e) {

          throw new RuntimeException(getMessage("Log.UnsatisfiedLink.Error"), e);
        }
      }
    }

    // connect front end to back end
    FileEditConnector.setFrontEnd(this);
    WordManagement.setFrontEnd(this);


    // init MS Word
    boolean trayReport = Boolean.parseBoolean(getConfig("fileedit.taskbar.messages"));

    if (WordManagement.initWordApp(trayReport)) {
      this.feedBack("WORD_READY");
    } else {
      this.feedBack("WORD_INIT_FAILED");
    }



    String paramNames = this.getParameter("pNames");

    // processParams returns false only when the pNames parameter is absent.
    if (!processParams(paramNames)) {

      logError("Log.Params.No.Names");

    } else {

      logMessage("Log.Params.Ready");

      String uriBase = this.getParameter("uriBase");

      if (uriBase == null) {

        logError("Log.Params.No.URI");

      } else {

        logMessage("Log.Params.URI.Ready");

        // Inform the connector of our parameters for later use.
        FileEditConnector.setServerUrl(uriBase);
        // secToken and refererUrl are filled by processParams, so that call must come first.
        FileEditConnector.setToken(secToken);
        FileEditConnector.setRefererUrl(refererUrl);
        FileEditConnector.setParameters(paramString);
        FileEditConnector.setBrowser(this.getParameter("agent"));

        // start the session after a short delay in a separate thread
        executor.execute(new Runnable() {
          @Override
          public void run() {
            try {

              // startSession and bringToFront sit in finally, so they also run when this sleep is
              // interrupted.
              Thread.sleep(500);

            } catch (InterruptedException e) {

              System.err.println("Initialization thread interrupted");

              return;
            } finally {

              FileEditConnector.startSession();

              // now bring to front
              WordManagement.bringToFront(null);
            }
          }
        });
      }
    }
  }
  @Override
  public void stop() {

    // From here on evalJS returns null, so messages show their keys.
    jsSurroundings = null;

    String token = this.getParameter(FileEditConstants.kToken);

    // Connector data is cleared only for a non-empty "t" parameter.
    if (token != null && !token.equals("")) {
      FileEditConnector.clearData(token);
    }

    // stop and destroy run the same cleanup, so Word is quit whichever the browser calls.
    WordManagement.quit();

    super.stop();

  }

  @Override
  public void destroy() {

    jsSurroundings = null;

    String token = this.getParameter(FileEditConstants.kToken);

    if (token != null && !token.equals("")) {

      FileEditConnector.clearData(token);
    }

    WordManagement.quit();

    super.destroy();

  }

  /**
   * Create GUI elements, adjust size of applet dynamically
   */
  void createGUI() throws Exception {

    this.setBackground(Color.WHITE);

    displayPane = new JPanel();
    displayPane.setLayout(new BorderLayout());

    aroundBorder = BorderFactory.createLineBorder(Color.BLUE);

    displayPane.setBorder(aroundBorder);

    this.getContentPane().add(displayPane);

    // Vector is synchronized, so the pooled refresh threads and callers can share it.
    messages = new Vector();

    listbox = new JList(messages);

    listbox.setCellRenderer(new DisplayItemRenderer());

    scrollPane = new JScrollPane();

    scrollPane.getViewport().add(listbox);

    // Add the message list to the display pane
    displayPane.add(scrollPane, BorderLayout.CENTER);

  }

  /**
   * Get parameters and prepare URL part to include all parameters.
   *
   * @param paramNames
   *          Names of all parameters which must be transferred from Java to the
   *          command URL to the server
   * @return false if no parameter names were given, true otherwise
   */
  private boolean processParams(String paramNames) {

    if (paramNames == null) {

      logError("Log.Wrong.Params");

      return false;
    }

    StringTokenizer prms = new StringTokenizer(paramNames, ",");
    // Every name other than t and r is appended as &name=encodedValue. Names "a,t" with a = "x y"
    // give "&a=x+y".
    paramString = "";

    long[] chromeFileFilter = new long[4];

    String pName;
    String val;

    while (prms.hasMoreTokens()) {

      pName = prms.nextToken();
      val = this.getParameter(pName);

      // The security token's value stays out of the console and the on-screen list.
      logMessage("Param " + pName + " ,value:" + (FileEditConstants.kToken.equals(pName) ? "TOKEN_REDACTED" : val));

      // capture security token
      if (FileEditConstants.kToken.equals(pName)) {

        secToken = val;

      } else if (FileEditConstants.kReferer.equals(pName)) {

        refererUrl = val;

      } else {

        paramString = paramString + "&" + pName + "=" + escapeParameterValue(val);
      }
    }


    String agent = this.getParameter("agent");
    if (FileEditConstants.kChromeLowerCase.equals(agent)) {
      // The page returns "|"-separated longs that fill chromeFileFilter in order.
      String chromeFilterList = (String) evalJS("getChomreFileParams();");
      StringTokenizer st = new StringTokenizer(chromeFilterList, "|");
      int i = 0;
      while (st.hasMoreTokens()) {
        chromeFileFilter[i] = Long.valueOf(st.nextToken());
        i++;
      }

      // A first value of 0 leaves the connector's Chrome filter unset.
      if (0 != chromeFileFilter[0]) {
        FileEditConnector.setChromeFilter(chromeFileFilter);
      }
    }

    return true;
  }

  private String escapeParameterValue(String paramValue) {
    try {
      // UTF-8 is always supported, so the catch only rethrows unchecked.
      return new URLCodec().encode(paramValue, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Escapes a value for use inside a single-quoted JavaScript string literal.
   */
  private static String escapeJsString(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are doubled first so those added before quotes are not doubled again. it's
    // becomes it\'s.
    return value.replace("\\", "\\\\").replace("'", "\\'")
        .replace("\r", "\\r").replace("\n", "\\n");
  }

  @Override
  public void displayInfo(String infoMsg) {

    // Info text is a message key and is localized; displayWarning shows its text as given.
    this.displayMessage("INF", this.getMessage(infoMsg));
  }

  @Override
  public void displayError(String errMsg) {

    // Each message goes to index 0, so these three lines show in reverse, with the close prompt on
    // top.
    displayMessage("ERR", this.getMessage(errMsg));
    displayMessage("ERR", this.getMessage("Msg.Cannot.Proceed"));
    displayMessage("ERR", this.getMessage("Msg.Please.Close"));

    // enable UI to close prompt
    makeDialogCloseable();
  }

  @Override
  public void displayWarning(String warnMsg) {

    displayMessage("WRN", warnMsg);
  }

  @Override
  public void logMessage(String logMsg) {
    logMessageRedacted(logMsg, null);
  }

  @Override
  public void logMessageRedacted(String originalMessage, String redactedMessage) {

    // The console gets the redacted text when one is given. The on-screen list gets the original,
    // and only while fileedit.log.on is "true".
    String logMsg = originalMessage;
    if (redactedMessage != null) {
      logMsg = redactedMessage;
    }
    System.err.println("LOG:" + logMsg);

    if (Boolean.valueOf(this.getConfig("fileedit.log.on"))) {

      this.displayMessage("INF", originalMessage);
    }
  }

  @Override
  public void logError(Exception e) {

    StringWriter sw = new StringWriter();

    e.printStackTrace(new PrintWriter(sw));

    logError(sw.toString());
  }

  @Override
  public void logError(String errMsg) {

    // Every logged error also shows the generic error and makes the dialog closeable.
    logMessage(errMsg); // write message to log

    // use default internal message code
    this.displayError("Msg.Generic.Error");
  }

  @Override
  public void feedBack(String techMsg) {

    // Messages come in from different application parts which either require a
    // reaction or just logging. The messages are mostly technical ones, not
    // localized.

    // NO_WORD
    if (techMsg.equals("NO_WORD")) {

      this.displayError("Msg.No.Word");

      // WORD_INIT
    } else if (techMsg.equals("WORD_INIT_FAILED")) {

      this.logError("Log.Word.Init.Failed");

      // report to the dialog, stop spinning wheel
    } else if (techMsg.equals("WORD_READY")) {

      try {

        evalJS("dojo.publish(\"norvora/fileedit/stopclose\");");

      } catch (JSException jse) {

        this.logError(jse + ",failed to evaluate JavaScript, feedback chain broken!");
      }

      // JACOB_INIT_FAILED
    } else if (techMsg.equals("JACOB_FAILED")) {

      this.logError("Log.Jacob.Failed");

      // JACOB_READY
    } else if (techMsg.equals("JACOB_READY")) {

      this.logMessage("Log.Jacob.Ready");

      // WRONG_CONN
    } else if (techMsg.equals("WRONG_CONN")) {

      this.logError("Log.Wrong.Connection");

      // NO_DATA_STREAM
    } else if (techMsg.equals("NO_DATA_STREAM")) {

      this.logError("Log.No.Data.Stream");

      // NO_SERVER
    } else if (techMsg.equals("NO_SERVER_TO_POST")) {

      this.logError("Log.No.Server.To.Post");

      // FILE_WRITE_FAILURE
    } else if (techMsg.equals("FILE_WRITE_FAILURE")) {

      this.logError("Log.Write.Failure");

      // SAVE_FAILURE or CANNOT_READ_FILE (something may have gone wrong)
    } else if (techMsg.equals("SAVE_FAILURE") || techMsg.equals("CANNOT_READ_FILE")) {

      // Shown through displayError, so the user sees the save failure itself and can close the
      // dialog.
      this.displayError("Log.Save.failed");

      // TMP_DELETE_FAILURE
    } else if (techMsg.equals("TMP_DELETE_FAILURE")) {

      this.logMessage("Log.Tmp.Del.Failure");

      // SAVE_SUCCESS
    } else if (techMsg.equals("SAVE_SUCCESS")) {

      this.displayInfo("Msg.Save.Success");
      WordManagement.resetStatusMessage();

      // LOCAL_SAVE
    } else if (techMsg.equals("LOCAL_SAVE")) {

      evalJS("dojo.publish(\"norvora/fileedit/localsave\", []);");
      this.displayInfo(this.getMessage("Msg.Local.Save"));

      // CHECK IN
    } else if (techMsg.equals("COMMIT_PROMPT")) {

      evalJS("dojo.publish(\"norvora/fileedit/docclose\", []);");

    } else if (techMsg.equals("RETURN_TO_APP")) {

      // close the parent
      evalJS("dojo.publish(\"norvora/fileedit/returntoapp\", []);");

    }
  }

  @Override
  public void makeDialogCloseable() {

    evalJS("dojo.publish(\"norvora/fileedit/makecloseable\", []);");
  }

  /**
   * Get localized message for a key via the page's JavaScript.
   *
   * @param msgKey
   *          Message key
   * @return localized message, or the key itself if none was found
   */
  @Override
  public String getMessage(String msgKey) {

    // The key is escaped so quotes or backslashes cannot end the JavaScript string literal early.
    String result = (String) evalJS("getMessage('" + escapeJsString(msgKey) + "');");

    if (result == null) {

      // no message found, return the same token
      return msgKey;
    }

    return result;

  }

  public String getConfig(String configKey) {

    // containsKey is used, so a null result is cached too. That includes one returned while no
    // window is attached, and the page is asked at most once per key.
    if (config.containsKey(configKey)) {
      return config.get(configKey);
    }

    String result = (String) evalJS("getConfig('" + escapeJsString(configKey) + "');");
    config.put(configKey, result);

    return result;
  }

  /**
   * This method does the actual task of displaying information to the user.
   *
   * @param type
   *          message type, see Java constants
   * @param msg
   *          the message
   */
  void displayMessage(final String type, final String msg) {

    // Newest message first.
    messages.add(0, type + "::" + msg);

    // Refresh the list display on a pooled thread
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {

          // The list refresh runs in finally, so it still happens when the sleep is interrupted.
          Thread.sleep(50);

        } catch (InterruptedException e) {

          System.err.println("Thread interrupted");

          return;
        } finally {

          // The list gets a copy, set on the event thread, so painting never reads the vector
          // while another thread adds to it.
          final Vector shown = new Vector(messages);
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              listbox.setListData(shown);

              // Needs to be called to get the display to work.
              scrollPane.revalidate();
              scrollPane.repaint();
            }
          });
        }
      }
    });
  }

  private Object evalJS(String code) throws JSException {

    // null before start and after stop or destroy. Callers treat it as "no result".
    if (jsSurroundings == null) {

      return null; // safety measure
    }

    return jsSurroundings.eval(code);
  }

  /**
   * Save document and do not exit the session.
   */

  public void interimSave() {

    // doPrivileged makes the Word and connector work run with the applet's own permissions, not
    // those of the calling page script.
    AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {

        // On Chrome the page script reads and commits the document. false keeps the session open.
        if (FileEditConnector.getBrowser().equals(FileEditConstants.kChromeLowerCase)) {
          try {
            evalJS("readAndCommitDoc(false);");
          } catch (JSException jse) {
            FileEditApplet.this.logError(jse + ",failed to evaluate JavaScript, feedback chain broken!");
          }
        } else {
          WordManagement.commitChanges(false);
        }
        return null;
      }
    });
  }

  public void finalCommit() {

    AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        FileEditApplet.this.displayInfo(FileEditApplet.this.getMessage("Msg.Wait.Commit"));

        // Final commit and document closure
        if (FileEditConnector.getBrowser().equals(FileEditConstants.kChromeLowerCase)) {
          try {

            // true marks the final commit. The Chrome session is wrapped up only when the script
            // reports success.
            boolean commitSuccess = (Boolean) evalJS("readAndCommitDoc(true);");
            if (commitSuccess) {
              FileEditConnector.wrapUpChomeApplet();
            }

          } catch (JSException jse) {
            FileEditApplet.this.logError(jse + ",failed to evaluate JavaScript, feedback chain broken!");
          }
        } else {
          WordManagement.commitChanges(true);
        }
        return null;
      }
    });
  }

  public void wrapUp() {

    AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        WordManagement.cancelCommit();
        return null;
      }
    });
  }

  public void insertText(final String text) {

    AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        WordManagement.insertText(text);
        return null;
      }
    });
  }

}
