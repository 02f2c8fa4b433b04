package norvora.util.tools.fileedit.common;

import norvora.util.tools.fileedit.nativehost.ChromeProfileVisitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Application element to manage data transfer between application server and
 * word instance on client machine.
 */
public final class FileEditConnector extends SimpleFileVisitor<Path> {

  // ______________________________________________________________________________
  /**
   * Front-end API for feedback, logging, info dialogs, etc.
   */
  private static FileEditFrontEndAPI frontEnd;

  /**
   * Server URL.
   * @deprecated - use of this is to be eliminated
   */
  @Deprecated
  private static String serverUrl;

  /**
   * Reference URL.
   * @deprecated - use of this is to be eliminated
   */
  @Deprecated
  private static String refererUrl;

  /**
   * Connection parameters, which strictly should not be needed
   * @deprecated - use of this is to be eliminated
   */
  @Deprecated
  private static String parameters;

  /**
   * Security token.
   * @deprecated - use of this is to be eliminated
   */
  @Deprecated
  private static String secToken;

  /**
   * Set up filter values.
   */
  private static long[] fFilter;

  /**
   * Number of data parts which should be retrieved.
   */
  private static int expected = 2;

  /**
   * Name of the browser being used. Either "chrome" or "edge_chromium".
   */
  private static String browser;

  // ______________________________________________________________________________
  /**
   * Preset constructor.
   */
  private FileEditConnector() {
  }

  // ______________________________________________________________________________
  /**
   * Assign front-end API.
   * @param frontEnd - implementation.
   */
  public static void setFrontEnd(FileEditFrontEndAPI frontEnd) {
    // All state in this class is static, so it holds one session per JVM. Set the front end before
    // any other call, because every path reports through it.
    FileEditConnector.frontEnd = frontEnd;
  }

  // ______________________________________________________________________________
  /**
   * @param url - the server to use.
   * @deprecated Set the server URL on the service handler.
   */
  @Deprecated
  public static void setServerUrl(String url) {
    serverUrl = url;
  }

  // ______________________________________________________________________________
  /**
   * @param token - the security token value.
   * @deprecated Set the token on the service handler.
   */
  @Deprecated
  public static void setToken(String token) {
    secToken = token;
  }

  // ______________________________________________________________________________
  /**
   * @param aRefererUrl - the referer URL or "base" URL of the application.
   * @deprecated - Set the refererUrl in the service handler.
   */
  @Deprecated
  public static void setRefererUrl(String aRefererUrl) {
    refererUrl = aRefererUrl;
  }

  // ______________________________________________________________________________
  /**
   * @param param - parameters of this session.
   * @deprecated set the parameters in the service handler.
   */
  @Deprecated
  public static void setParameters(String param) {
    parameters = param;
  }

  // ______________________________________________________________________________
  /**
   * @param filterData for Chrome cache data matching.
   */
  public static void setChromeFilter(long[] filterData) {
    // Layout used by visitFile: [0] details timestamp in ms, [1] details size in bytes, [2]
    // document timestamp, [3] document size. Set this before intakeData runs the walk.
    fFilter = filterData;
  }

  // ______________________________________________________________________________
  /**
   * @param browserName the name of the browser being used.
   */
  public static void setBrowser(String browserName) {
    browser = browserName;
  }

  // ______________________________________________________________________________
  /**
   * Reads data inbound form main application server.
   *
   *  1. Gets the contents (text) of the current document and stores them into a
   * temp file; the contents are fetched from the application using a servlet. 2.
   * Fetches and sets up the details which relate to the callback of the contents
   * data after editing in Word. 3. Launch the Word interface.
   *
   */
  @Deprecated
  public static void startSession() {
    // A missing or non-http server URL only sends feedback; execution still continues into the
    // privileged block.
    if(serverUrl == null || !serverUrl.startsWith("http")) { //$NON-NLS-1$
      frontEnd.feedBack("WRONG_CONN"); //$NON-NLS-1$
    }

    // The work runs under doPrivileged, so file and network access use this code's own permissions
    // rather than those of its callers.
    AccessController.doPrivileged(new PrivilegedAction<Boolean>() {

      @Override
      public Boolean run() {

        // Only the exact value "chrome" reads from local files here; "edge_chromium" and null both
        // take the servlet path.
        if(null != browser && browser.equals(FileEditConstants.kChromeLowerCase)) {

          return intakeData();

        } else {
          // parameters is appended directly after "?c=ct", so it must be empty or begin with "&"
          // to keep the query well formed.
          String contentUrl = new StringBuilder().append(serverUrl)
            .append(FileEditConstants.kServletRef).append("?c=ct") //$NON-NLS-1$
            .append(parameters).toString();

          frontEnd.logMessage("Will get contents:" + contentUrl); //$NON-NLS-1$

          // Contents are fetched before details, and Word is opened only when both have arrived.
          if (!getContentsData(contentUrl)) {
            return false;
          }

          // now get details
          String detailsUrl = new StringBuilder().append(serverUrl)
            .append(FileEditConstants.kServletRef).append("?c=dt") //$NON-NLS-1$
            .append(parameters).toString();

          frontEnd.logMessage("Will get details:" + detailsUrl); //$NON-NLS-1$

          if (!getDetailsData(detailsUrl)) {
            return false;
          }

          WordManagement.openWordApplication();
        }

        return true;
      }
    });
  }

  /**
   * Reads file data intercepted into known folder locations into application
   * variables.
   *
   * 1. Opens a connection to the folder to read the file contents. 2. Clears the
   * Temp location of the application if any. 3. Processes the current folder
   * contents and identifies different file contents based on length and maximum
   * timestamp difference. 4. Invoke the Word application to view or edit the
   * data extracted. 5. Returns a boolean for the success of the worker method
   * for setting the applet visible.
   *
   * @return Success of Word being opened i.e. file data was pulled as expected.
   */
  public static boolean intakeData() {

    String sp = File.separator;
    String appDataPath = Environment.getAppData();
    // Cuts off the last path element, e.g. "...\AppData\Roaming" becomes "...\AppData", and the
    // browser's "Local" user-data suffix is appended to that.
    String appDataDir = appDataPath.substring(0, appDataPath.lastIndexOf(sp));

    String userData = appDataDir
      + FileEditConstants.kChromeUserData;

    // The Chrome directory is the default; only "edge_chromium", in any case, switches to the Edge
    // user-data directory.
    if(FileEditConstants.kEdgeChromiumLowerCase.equalsIgnoreCase(browser)) {
      userData = appDataDir + FileEditConstants.kEdgeChromiumUserData;
    }
    String profileName = getProfileName(userData);

    if(null == profileName) {
      frontEnd.logError(
        "Could not locate browser profile on filesystem.");
      return false;
    }

    String fileSystemRoot = userData + sp
      + profileName + FileEditConstants.kFileSystem;

    frontEnd.logMessage("fileSystemRoot: " + fileSystemRoot); //$NON-NLS-1$
    try {
      // The walk uses a fresh visitor, but the match count lives in the static expected field,
      // which visitFile decrements and which stops the walk when it reaches 0. Each intake looks
      // for both parts again.
      expected = 2;
      Files.walkFileTree(Paths.get(fileSystemRoot), new FileEditConnector());

      // fall back to a recently modified folder, not named Origins, placed in
      // the root dir of the FileSystem
      if(expected > 0) {
        // Fallback path: the counter goes back to 2 and becomes 0 only if the session directory
        // yields exactly two files.
        expected = 2; // reset counter
        File frRoot = new File(fileSystemRoot);
        File directoryListing[] = frRoot.listFiles();
        long now = new Date().getTime();
        File sessionDir = null;
        for(File entry : directoryListing) {
          if(!entry.getName().equals("Origins")) { //$NON-NLS-1$
            // 20 * 60 * 1000 = 1,200,000 ms. The first entry in listing order modified within that
            // window is taken; later candidates are not examined.
            if((now - entry.lastModified()) < 20 * 60 * 1000) { // 20mins
              sessionDir = entry;
              frontEnd.logMessage("sessionDir: " + sessionDir.toString()); //$NON-NLS-1$
              break;
            }
          }
        }
        if(sessionDir != null) {
          File destDir = new File(
            sessionDir.getAbsolutePath() + sp + "t" + sp + "00"); //$NON-NLS-1$ //$NON-NLS-2$

          // Exactly two files are required. Any other count leaves expected at 2, so the method
          // returns false.
          if(destDir.exists() && destDir.isDirectory()
            && destDir.listFiles().length == 2) {
            expected = 0;
            File[] destFiles = destDir.listFiles();
            // The smaller file is taken as the details, the bigger one as the
            // document.
            if(destFiles[0].length() < destFiles[1].length()) {
              WordManagement.processDetailsFile(destFiles[0]);
              WordManagement.setDocument(destFiles[1]);
            } else {
              // When both files have the same length, the second listed file is treated as the
              // details.
              WordManagement.processDetailsFile(destFiles[1]);
              WordManagement.setDocument(destFiles[0]);
            }
          } else {
            frontEnd.logError(
              "Could not read details or document file in session directory.");
          }
        }
      }
      // Word is opened only when both the details and the document have been found.
      if(expected != 0) {
        return false;
      }

      WordManagement.openWordApplication();
      return true;
    } catch(Exception e) {
      frontEnd.logError("File scanner failed to initialize"); //$NON-NLS-1$
      frontEnd.logError(e);
      return false;
    }
  }

  private static String getProfileName(String userDataDir) {
    ChromeProfileVisitor visitor = new ChromeProfileVisitor(userDataDir);

    List<Path> profiles = visitor.getProfiles();

    // An empty profile list makes intakeData log an error and return false.
    if(profiles.isEmpty()) {
      return null;
    }

    // the first profile is taken as the most recently modified one
    Path mostRecentProfile = profiles.get(0);
    // Only the directory name is returned, e.g. "Default"; intakeData joins it to the user-data
    // path itself.
    return mostRecentProfile.getFileName().toString();
  }

  // ______________________________________________________________________________
  /**
   * @param servletUrl - fully compiled control URL with parameters included.
   * @return whether the contents were written to the temp file.
   * @deprecated use intakeData() instead.
   */
  @Deprecated
  private static boolean getContentsData(String servletUrl) {
    boolean result = false;
    InputStream is = null;

    try {
      // Uses the valid URL to be used in opening a user specific content data
      URL u = new URL(servletUrl);

      // Opens the connection to URL for the fetch call
      URLConnection conn = u.openConnection();
      // Every servlet request carries both the token header and the referer header.
      conn.addRequestProperty(FileEditConstants.kTokenHeader, secToken);
      conn.addRequestProperty(FileEditConstants.kRefererHeader, refererUrl);
      is = conn.getInputStream();
      ReadableByteChannel chIn = Channels.newChannel(is);
      result = WordManagement.writeTempFile(chIn);
    } catch(MalformedURLException mue) {
      frontEnd.feedBack("WRONG_CONN"); //$NON-NLS-1$
      frontEnd.logError(mue);
      return false;
    } catch(IOException ioe) {
      frontEnd.feedBack("NO_DATA_STREAM"); //$NON-NLS-1$
      frontEnd.logError(ioe);
      return false;
    } finally {
      try {
        if(is != null) is.close();
      } catch(IOException ioe) {
        // close failed: keep the outcome of the try block
      }
    }

    return result;
  }

  // ______________________________________________________________________________
  /**
   * @param servletUrl - fully compiled control URL with parameters included.
   * @return whether the details were processed.
   * @deprecated use intakeData() instead.
   */
  @Deprecated
  private static boolean getDetailsData(String servletUrl) {
    boolean result = false;
    InputStream is = null;

    try {
      // Uses the valid URL to be used in opening a user specific file data
      URL u = new URL(servletUrl);

      // Opens the connection to URL for the fetch call
      URLConnection conn = u.openConnection();
      conn.addRequestProperty(FileEditConstants.kTokenHeader, secToken);
      conn.addRequestProperty(FileEditConstants.kRefererHeader, refererUrl);
      is = conn.getInputStream();

      BufferedReader br = new BufferedReader(
        new InputStreamReader(is, FileEditConstants.kUtf8Encoding));

      // Only the first line of the response is processed; if the stream is empty, null is passed
      // on.
      String detailString = br.readLine();

      WordManagement.processDetails(detailString);

      result = true;

    } catch(MalformedURLException mue) {
      frontEnd.feedBack("WRONG_CONN"); //$NON-NLS-1$
      frontEnd.logError(mue);
      return false;
    } catch(IOException ioe) {

      frontEnd.feedBack("NO_DATA_STREAM"); //$NON-NLS-1$
      frontEnd.logError(ioe);
      return false;
    } finally {
      try {
        if(is != null) is.close();
      } catch(IOException ioe) {
        // close failed: keep the outcome of the try block
      }
    }

    return result;
  }

  // ______________________________________________________________________________
  /**
   * @param urlEncodedContents - the contents of the document to be committed.
   * @param finalCommit - true if this is a final commit, closing the document
   * and Word.
   *
   * @deprecated use of this is to be eliminated.
   */
  @Deprecated
  public static void commit(String urlEncodedContents, boolean finalCommit) {
    AccessController.doPrivileged(new PrivilegedAction<Boolean>() {

      @Override
      public Boolean run() {
        // The body is sent as "c=tg[&tp=true]" + parameters + "&contents=" + contents. The
        // contents must already be URL-encoded because they are not encoded here.
        String url = serverUrl + FileEditConstants.kServletRef;
        String commitType = "";                   //$NON-NLS-1$
        if(finalCommit) commitType = "&tp=true";  //$NON-NLS-1$
        String queryStart = "c=tg" + commitType + parameters + "&contents="; //$NON-NLS-1$//$NON-NLS-2$
        String query = queryStart + urlEncodedContents;
        BufferedReader reader = null;
        OutputStream wr = null;

        try {
          URL u = new URL(url);
          URLConnection conn = u.openConnection();
          // Output must be enabled before getOutputStream is called, or the POST body cannot be
          // written.
          conn.setDoOutput(true);
          conn.addRequestProperty(FileEditConstants.kTokenHeader, secToken);
          conn.addRequestProperty(FileEditConstants.kRefererHeader, refererUrl);

          conn.setRequestProperty("Content-Type",
            "application/x-www-form-urlencoded;charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$

          wr = conn.getOutputStream();
          wr.write(query.getBytes(FileEditConstants.kUtf8Encoding));

          // The body is written before the response stream is opened, because reading the response
          // completes the request.
          reader = new BufferedReader(
            new InputStreamReader(conn.getInputStream()));

          String response = reader.readLine();

          if(response == null) {
            frontEnd.feedBack("SAVE_FAILURE"); //$NON-NLS-1$
            return false;
          }

          // Only an exact first response line of "COMMIT_SUCCESS" counts as saved; any other text
          // reports SAVE_FAILURE.
          if(response.equals("COMMIT_SUCCESS")) { //$NON-NLS-1$

            // A final commit removes the temp file and sends the user back to the application
            // instead of reporting SAVE_SUCCESS.
            if(finalCommit == true) {
              WordManagement.deleteTempFile();
              frontEnd.displayInfo("Msg.End.Sesssion"); //$NON-NLS-1$
              frontEnd.feedBack("RETURN_TO_APP");   //$NON-NLS-1$
              return true;
            }
            frontEnd.feedBack("SAVE_SUCCESS");        //$NON-NLS-1$
            return true;
          }
          frontEnd.feedBack("SAVE_FAILURE");          //$NON-NLS-1$
          return false;

        } catch(MalformedURLException e) {
          frontEnd.feedBack("WRONG_CONN");            //$NON-NLS-1$
          frontEnd.logError(e);
          return false;
        } catch(IOException e) {
          frontEnd.feedBack("NO_SERVER_TO_POST");     //$NON-NLS-1$
          frontEnd.logError(e);
          return false;
        } finally {
          try {
            if(wr != null) wr.close();
            if(reader != null) reader.close();
          } catch(IOException e) {
          }
        }
      }
    });
  }

  // ______________________________________________________________________________
  /**
   * @param dataToken - the token against which data was stored for this session.
   * @deprecated - not to be used at all.
   */
  @Deprecated
  public static void clearData(String dataToken) {
    AccessController.doPrivileged(new PrivilegedAction<Boolean>() {

      @Override
      public Boolean run() {
        String clearUrl = new StringBuilder().append(serverUrl)
          .append(FileEditConstants.kServletRef)
          .append("?c=clear&t=") //$NON-NLS-1$
          .append(dataToken).toString();

        BufferedReader reader = null;
        try {
          URL u = new URL(clearUrl);
          URLConnection conn = u.openConnection();
          conn.addRequestProperty(FileEditConstants.kTokenHeader, secToken);
          conn.addRequestProperty(FileEditConstants.kRefererHeader, refererUrl);

          reader = new BufferedReader(
            new InputStreamReader(conn.getInputStream()));
          String clearResponse = reader.readLine();
          // The server's first line is forwarded to the front end unchanged, and it may be null.
          frontEnd.feedBack(clearResponse);
          return true;
        } catch(MalformedURLException e) {
          e.printStackTrace();
          return false;
        } catch(IOException e) {
          e.printStackTrace();
          return false;
        } finally {
          if(reader != null) {
            try {
              reader.close();
            } catch(IOException e) {
            }
          }
        }

      }
    });
  }

  // ______________________________________________________________________________
  /*
   * (non-Javadoc)
   * @see java.nio.file.SimpleFileVisitor#preVisitDirectory(
   * java.lang.Object , java.nio.file.attribute.BasicFileAttributes)
   */
  @Override
  public FileVisitResult preVisitDirectory(Path directory,
    BasicFileAttributes attributes) throws IOException {
    File dir = directory.getFileName().toFile();

    // Subtrees named "Origins" or "Paths" are skipped, so their files are never matched as details
    // or document.
    if(Arrays.asList(FileEditConstants.kChromePredefinedDirs)
      .contains(dir.getName())) return FileVisitResult.SKIP_SUBTREE;
    return FileVisitResult.CONTINUE;
  }

  // ______________________________________________________________________________
  /*
   * (non-Javadoc)
   * @see java.nio.file.SimpleFileVisitor#visitFile(
   * java.lang.Object,java.nio.file.attribute.BasicFileAttributes)
   */
  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {

    // The Chromium usage file is never one of our details or contents files
    if(!FileEditConstants.kChromiumUsageFileName
      .equals(file.getFileName().toString())) {
      // Size is checked first. A file whose size equals the details size is never tried as the
      // document, even if its timestamp does not match.
      if(attributes.size() == fFilter[1]) {
        // Timestamps must lie strictly within 50 ms of the filter value, e.g. 49 ms apart matches
        // but 50 ms does not.
        if(Math.abs(attributes.lastModifiedTime().toMillis() - fFilter[0]) < 50) {
          WordManagement.processDetailsFile(file.toFile());
          expected--;
        }
      } else {
        if(attributes.size() == fFilter[3]) {
          if(Math.abs(attributes.lastModifiedTime().toMillis() - fFilter[2]) < 50) {
            WordManagement.setDocument(file.toFile());
            expected--;
          }
        }
      }
    }

    // The walk stops as soon as both files are found, so later files are never visited.
    if(expected > 0) {
      return FileVisitResult.CONTINUE;
    } else {
      return FileVisitResult.TERMINATE;
    }
  }

  // ______________________________________________________________________________
  /**
   * @return browserName
   */
  public static String getBrowser() {

    return browser;
  }

  // ______________________________________________________________________________
  /**
   * @return always true
   * @deprecated use of this is to be eliminated
   */
  @Deprecated
  public static boolean wrapUpChomeApplet() {
    // Sends the same end-of-session messages as a final commit, without deleting the temp file.
    frontEnd.displayInfo("Msg.End.Sesssion");   //$NON-NLS-1$
    frontEnd.feedBack("RETURN_TO_APP");         //$NON-NLS-1$
    return true;
  }
}
