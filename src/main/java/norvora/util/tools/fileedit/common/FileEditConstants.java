package norvora.util.tools.fileedit.common;

import java.io.File;

/**
 * Common constants used by file edit services.
 *
 */
public final class FileEditConstants {

  /**
   * System property which is provided in order to locate the Jacob shared
   * library.
   */
  public static final String JACOB_DLL_PATH = "jacob.dll.path"; //$NON-NLS-1$

  /**
   * Name of DLL file containing the 32-bit Jacob module.
   */
  public static final String kJacobDll32 = "jacob-1.20-x86.dll"; //$NON-NLS-1$

  /**
   * Name of DLL file containing the 64-bit Jacob module.
   */
  public static final String kJacobDll64 = "jacob-1.20-x64.dll"; //$NON-NLS-1$

  /**
   * Jacob subdir from where we extract the native DLL
   */
  public static final String kJacobDllSubdirName = "jacob"; //$NON-NLS-1$

  /**
   * UTF-8 encoding
   */
  public static final String kUtf8Encoding = "UTF-8"; //$NON-NLS-1$

  /**
   * Servlet reference.
   */
  public static final String kServletRef = "/servlet/FileEdit"; //$NON-NLS-1$

  /**
   * Header key for token value.
   */
  public static final String kTokenHeader = "X-token"; //$NON-NLS-1$

  /**
   * Token key for URL parameter.
   */
  public static final String kToken = "t"; //$NON-NLS-1$

  /**
   * Header key for referer value.
   */
  public static final String kRefererHeader = "Referer"; //$NON-NLS-1$

  /**
   * Key for URL parameter keeping a list of relative referer URLs.
   */
  public static final String kReferer = "r"; //$NON-NLS-1$

  /**
   * System directory separator: e.g. \
   */
  public static final String kSep = File.separator;

  /**
   * List of possible profile names.
   */
  public static final String[] kChromeProfileNames =
    { "Default", "Profile 1", "Profile 2", "Profile 3" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

  /**
   * Sub directory for Chrome profile on local user's drive.
   */
  public static final String kChromeUserData =
    kSep + "Local" + kSep + "Google" + kSep + "Chrome"  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
    + kSep + "User Data"; //$NON-NLS-1$

  /**
   * Sub directory for Chrome SxS profile on local user's drive.
   */
  public static final String kChromeSxSUserData =
    kSep + "Local" + kSep + "Google" + kSep + "Chrome SxS"  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
    + kSep + "User Data"; //$NON-NLS-1$

  /**
   * Sub directory for Chromium profile on local user's drive.
   */
  public static final String kChromiumUserData =
    kSep + "Local" + kSep + "Chromium"  //$NON-NLS-1$//$NON-NLS-2$
    + kSep + "User Data"; //$NON-NLS-1$

  /**
   * Sub directory for Chrome profile files on user's drive.
   */
  public static final String kChromeFS =
    kSep + "File System"; //$NON-NLS-1$

  /**
   * Regular expression used to match valid names for profile.
   */
  public static final String kProfileNamePatternString =
    "(Default|Profile \\d*)"; //$NON-NLS-1$

  /**
   * Sub directory for Edge Chromium browser profile
   */
  public static final String kEdgeChromiumUserData = kSep +
    "Local" + kSep + "Microsoft" + kSep + "Edge" + kSep + "User Data"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

  /**
   * Chromium based browsers are designed to keep the filesystem under each
   * profile. However, as profile name will be dynamic,this location is
   * subdirectory, location is fixed for Edge Chromium based browsers.
   */
  public static final String kFileSystem = kSep + "File System"; //$NON-NLS-1$

  /**
   * @depercated Client no longer has to guess what the profile is called. Look
   * here instead: C:\Users\UserName\AppData\Local\Microsoft\Edge\User
   * Data\Default\File System
   */
  public static final String kEdgeChromiumFS = kSep +
    "Local" + kSep + "Microsoft" + kSep + "Edge" + kSep + "User Data" + kSep  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    + "Default" + kSep + "File System"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  /**
   * List of known directories maintained under File Systems folder.
   */
  public static final String[] kChromePredefinedDirs =
    { "Origins", "Paths" }; //$NON-NLS-1$ //$NON-NLS-2$        

  /**
   * Command to indicate that the document window has been closed.
   */
  public static final String kCloseCmd = "CMD_CLOSE";

  /**
   * Prefix for bridged messages (info).
   */
  public static final String kBridgeInfoPrefix = "I::";

  /**
   * Prefix for bridged messages (warning).
   */
  public static final String kBridgeWarningPrefix = "W::";

  /**
   * Prefix for bridged messages (error).
   */
  public static final String kBridgeErrorPrefix = "E::";

  /**
   * Prefix for bridged messages (log messages).
   */
  public static final String kBridgeLogMsgPrefix = "L::";

  /**
   * Prefix for bridged messages (error log messages).
   */
  public static final String kBridgeErrLogMsgPrefix = "X::";

  /*
   * Browser specific value for using chrome admin extension.
   */
  public static final String kChromeLowerCase = "chrome";

  /*
   * Browser specific value for using Edge chromium admin extension.
   */
  public static final String kEdgeChromiumLowerCase = "edge_chromium";

  /**
   * File which is used for storing the usage information about the database
   */
  public static final String kChromiumUsageFileName = ".usage";

  /**
   * Private so the class is never instantiated. The directory constants here are suffixes built
   * with the platform separator and appended to a parent path, e.g. "\Local\Google\Chrome\User
   * Data" on Windows.
   */
  private FileEditConstants() {
    // pure constants
  }

}
