package norvora.util.tools.fileedit.common;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

import norvora.util.tools.fileedit.applet.FileEditApplet;

import java.awt.TrayIcon;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**This class provides methods utility methods for the file edit applet 
 * relating to accessing the Java.awt.TrayIcon and Jacob work-arounds required 
 * to correctly deploy the DLL which is part of the Jacob API.
 */
public final class FileEditRuntimeUtils {

  /** Store the original user name of Microsoft Office */
  static String kOriginalUserName = ""; //$NON-NLS-1$
  /** The major version number of the running Microsoft Word instance. */
  static int wordVersion;

  /** String used for temporary user name for Microsoft Office */
  static final String kTemporaryUserName = "."; //$NON-NLS-1$

  /**
   * Empty constructor
   */
  private FileEditRuntimeUtils() {
    // Do nothing.. prevent instantiation
  }

  /**
   * This method checks whether the Jacob DLL has been installed.
   *
   * @param frontEnd
   *          the current front end of the application
   * @return true if the Jacob DLL path is already set or the DLL exists in the
   *         jacob directory of the working directory, false otherwise.
   */
  public synchronized static boolean checkJacobDllsInstalled(
    final FileEditFrontEndAPI frontEnd) {
    boolean isReady = false;

    // Perform library check
    final String jacobDllPath = System.getProperty(FileEditConstants.JACOB_DLL_PATH);

    // A property that is already set counts as installed without checking that the file it names
    // exists.
    if (jacobDllPath == null) {
      // work out which dlls to check for based on the java processor
      String filePath =  System.getProperty("user.dir") + "/" + FileEditConstants.kJacobDllSubdirName //$NON-NLS-1$
          + "/"; //$NON-NLS-1$
      // The DLL must match the JVM's bitness, not the operating system's, because os.arch reports
      // the architecture of the running JVM.
      if (running64BitJVM()) {
        filePath = filePath
            + FileEditConstants.kJacobDll64;
      } else {
        filePath = filePath
            + FileEditConstants.kJacobDll32;
      }

      final File dllFile = new File(filePath);

      // A directory carrying the DLL's name does not count as an installed DLL.
      if (dllFile.exists() && !dllFile.isDirectory()) {
        frontEnd.logMessage("L::DLL PATH " + filePath); //$NON-NLS-1$
        // Setting the property here makes later calls to this method and to installDll skip the
        // file lookup.
        System.setProperty(FileEditConstants.JACOB_DLL_PATH, filePath);
        isReady = true;
      }
    } else {
      isReady = true;
    }
    return isReady;
  }

  /**
   * Install the DLL if necessary.
   *
   * @param frontEnd
   *          The reference to the frontEnd
   * @throws IOException
   *           When the DLL cannot be written
   */
  @Deprecated
  public synchronized static void installDll(final FileEditFrontEndAPI frontEnd)
        throws IOException {

    // Perform library check
    final String jacobDllPath = System.getProperty(FileEditConstants.JACOB_DLL_PATH);

    if (jacobDllPath == null) {
      // work out which dlls to copy based on the java processor
      String jacobDllFileName = null;
      if (running64BitJVM()) {
        jacobDllFileName = FileEditConstants.kJacobDll64;
      } else {
        jacobDllFileName = FileEditConstants.kJacobDll32;
      }

      final String workingDir = System.getProperty("user.dir");

      final File dllDir = new File(new File(workingDir),
        FileEditConstants.kJacobDllSubdirName);
      frontEnd.logMessage("Jacob DLL path: " + dllDir.getAbsolutePath()); //$NON-NLS-1$

      final File dllFile = new File(dllDir, jacobDllFileName);

      // A zero-length file is treated like a missing one and written again.
      if (!dllFile.exists() || dllFile.length() == 0) {

        if (!dllDir.exists()) {
          if (!dllDir.mkdirs()) {
            System.err.println("Cannot create dll directory " + dllDir);
            frontEnd
              .logError("Cannot create dll directory " + dllDir);
              frontEnd.feedBack("JACOB_FAILED");

          }
        }
        if (dllFile.exists()) {
          System.err.println("Deleting previous empty dll file");
          frontEnd.logMessage("Deleting previous empty dll file");
          if (!dllFile.delete()) {
            System.err.println("Could not delete previous dll");
            frontEnd.logError("Deleting previous empty dll file");
            frontEnd.feedBack("JACOB_FAILED");

          }

        }
        // createNewFile returns false when the file already exists; that case is only logged and
        // the copy still overwrites it.
        if (!dllFile.createNewFile()) {
          frontEnd.logMessage("Dll already existed");
          System.err.println("Dll already existed");
        }

        final URL dllUrl = FileEditApplet.class.getResource(
          "/norvora/util/tools/fileedit/common/" + jacobDllFileName);

        final ReadableByteChannel chIn = Channels.newChannel(dllUrl
          .openStream());
        final FileOutputStream fos = new FileOutputStream(dllFile);
        final FileChannel chOut = fos.getChannel();
        try {
          // The copy starts at position 0 of the output file and requests at most
          // Integer.MAX_VALUE bytes.
          chOut.transferFrom(chIn, 0, Integer.MAX_VALUE);
        } catch (final IOException io) {
          frontEnd.feedBack("JACOB_FAILED");
          // The failure is reported to the front end and then rethrown, so jacob.dll.path stays
          // unset and JACOB_READY is never sent.
          throw io;

        } finally {
          fos.close();
          chOut.close();
          chIn.close();
        }
      }
      // This is reached only after a successful copy or when a non-empty DLL was already present.
      System.setProperty(FileEditConstants.JACOB_DLL_PATH, dllFile.toString());
      frontEnd.feedBack("JACOB_READY");
    } else {
      frontEnd.logMessage("Jacob DLL already installed");
      System.err.println("Jacob DLL already installed");
    }
  }

  /**
   * Set the Caption for the document window containing the opened file.
   *
   * @param wordObjRef
   *          A reference to activeXComponent i.e. the object of the started
   *          application
   * @param title
   *          The new document title
   */

  private static void setDocumentTitle(
    final ActiveXComponent wordObjRef,
    final String title) {
    final Dispatch doc = wordObjRef.getProperty("ActiveDocument") //$NON-NLS-1$
      .getDispatch();
    final Dispatch windows = Dispatch.get(doc, "Windows") //$NON-NLS-1$
      .getDispatch();
    // Word collections are 1-based, so item 1 is the first window of the active document.
    final Dispatch window = Dispatch.call(windows, "ITEM", 1) //$NON-NLS-1$
      .getDispatch();
    Dispatch.put(window, "Caption", title); //$NON-NLS-1$
  }

  /**
   * Get a Reference to the status bar display and sets the given status
   * message as required.
   *
   * @param objWordRef
   *          A reference to microsoft word document for which the Status bar of
   *          a given window needs to be set
   * @param trayIconRef
   *          This is used for generating AWT trayIcon message boxes
   * @param status
   *          the required status message
   */
  static void setStatusMessage(final ActiveXComponent objWordRef,
    final TrayIcon trayIconRef, final String status) {

    // Set the status on a separate thread after a short delay
    final Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          // An interrupt only shortens this wait; the finally block still sets the status.
          Thread.sleep(100); // WAIT A FRACTION OF A SECOND - BEFORE SETTING
        } catch (final InterruptedException ie) {
          System.err.println("Thread interrupted"); //$NON-NLS-1$
        } finally {
          // hasExited returns 1 once Word has gone, and then neither the status bar nor the tray
          // message is touched.
          if (Dispatch.hasExited(objWordRef) != 1) {
            objWordRef.setProperty("StatusBar", status); //$NON-NLS-1$

            // ONLY SHOW MESSAGE IF REFERENCE TO AWT TRAY ICON IS PROVIDED
            if (trayIconRef != null) {
              // The message is shown without a caption, with the status as its text.
              trayIconRef.displayMessage(null, status,
                TrayIcon.MessageType.INFO);
            }
          }
        }
      }
    });
    t.start();

  }

  /**
   * Disable the Auto Save from the saved interval
   *
   * @param objWordRef
   *          A reference to microsoft word in order to disable the save options
   */
  private static void disableAutoSave(final ActiveXComponent objWordRef) {
    // An empty Word user name is replaced by "." before any option is read or changed.
    checkAndChangeRiskyUsername(objWordRef);

    try {
      // The original interval must be read before it is set to 0 and is kept in WordManagement so
      // restore can put it back. Any failure here is ignored so that prepareWord still goes on to
      // show Word.
      WordManagement.origAutoSaveInterval = objWordRef
        .getPropertyAsComponent("Options") //$NON-NLS-1$
        .getProperty("SaveInterval"); //$NON-NLS-1$

      // A SaveInterval of 0 turns off automatic saving.
      objWordRef.getPropertyAsComponent("Options").setProperty( //$NON-NLS-1$
        "SaveInterval", 0); //$NON-NLS-1$
    } catch (final Exception e) {

    }
  }

  /**
   * Method that checks for an empty user name and changes it to a temporary
   * user name to allow further processing.
   *
   * @param objWordRef
   *          the reference to Microsoft Word
   */
  private static void checkAndChangeRiskyUsername(
    final ActiveXComponent objWordRef) {
    final String userName = objWordRef.getProperty("UserName") //$NON-NLS-1$
      .getString();

    if (userName.length() == 0) {
      objWordRef.setProperty("UserName", kTemporaryUserName); //$NON-NLS-1$
    }
  }

  /**
   * Get the Document Count (that are currently opened in Microsoft Word).
   * Returns 0 if the Word instance has exited.
   *
   * @param objWordRef
   *          the reference to Microsoft Word
   * @return The value of the current document count
   */
  static int getDocCount(final ActiveXComponent objWordRef) {
    int docCount = 0;

    if (Dispatch.hasExited(objWordRef) != 1) {
      docCount = objWordRef.getPropertyAsComponent("Documents") //$NON-NLS-1$
        .getPropertyAsInt("count"); //$NON-NLS-1$
    }
    return docCount;
  }

  /**
   * Prepares/customize the Word application window
   *
   * @param objWordRef
   *          The reference to a started Word application
   * @param frontEnd
   *          The reference to the front end of the running application
   */
  static void prepareWord(final ActiveXComponent objWordRef,
    final FileEditFrontEndAPI frontEnd) {
    // Change the title of the current document window
    setDocumentTitle(objWordRef,
      frontEnd.getMessage("Window.WFE.Doc.Title")); //$NON-NLS-1$

    // Disable Auto Save interval
    disableAutoSave(objWordRef);

    // Make the Word client main application window visible
    Dispatch.put(objWordRef, "Visible", true); //$NON-NLS-1$
    Dispatch.put(objWordRef, "DisplayStatusBar", true); //$NON-NLS-1$
    Dispatch.call(objWordRef, "Activate"); //$NON-NLS-1$

  }

  /**
   * The routine below makes Word restore its initial state in terms of
   * automatic save.
   *
   * @param objWordRef
   *          Reference to the Word ActiveX Component
   */
  public static void restore(final ActiveXComponent objWordRef) {

    // Make Word restore its initial state
    // RESTORE AUTO-SAVE FEATURE
    try {
      // If disableAutoSave failed before storing the interval, the value written back is whatever
      // WordManagement.origAutoSaveInterval already held.
      objWordRef.getPropertyAsComponent("Options").setProperty( //$NON-NLS-1$
        "SaveInterval", WordManagement.origAutoSaveInterval); //$NON-NLS-1$

      // RESET STATUS BAR
      FileEditRuntimeUtils.setStatusMessage(objWordRef, null, ""); //$NON-NLS-1$
      // Marking the Normal template as saved keeps Word from prompting to save changes to it.
      objWordRef.getPropertyAsComponent("NormalTemplate").setProperty( //$NON-NLS-1$
        "Saved", true); //$NON-NLS-1$
    } catch (final Exception e) {

      System.err.println("Failed to restore Word options"); //$NON-NLS-1$

    }

  }

  /**
   * Get the Application Version from the running instance of Microsoft Office.
   *
   * @param wordObjRef
   *          the reference to Microsoft Word
   * @return the major version number
   */
  static String getAppVersion(final ActiveXComponent wordObjRef) {
    final String ver = wordObjRef.getProperty("version").getString(); //$NON-NLS-1$

    // For example, "16.0" gives "16", and "16" with no dot is used as it is. Because index must be
    // above 0, a string starting with a dot is kept whole and parseInt throws
    // NumberFormatException.
    final int index = ver.indexOf('.');
    final boolean hasMinorVersion = index > 0;

    final String majorVersionNumber = hasMinorVersion ? ver
      .substring(0, index) : ver;

    // Remember the major version for the save event handling
    wordVersion = Integer.parseInt(majorVersionNumber);

    return majorVersionNumber;
  }

  private static boolean running64BitJVM() {
    final String arch = System.getProperty("os.arch");
    if (arch == null) {
      return false;
    }
    // For example, "amd64" selects the x64 DLL and "x86" does not; a missing property is treated
    // as 32-bit.
    return arch.contains("64");
  }

}
