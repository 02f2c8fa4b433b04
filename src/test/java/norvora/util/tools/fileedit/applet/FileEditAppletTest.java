/*
 * Runs FileEditApplet through Pages.browse on the file-edit page. Each test talks to an HTTP
 * servlet that serves a sample session copied into a temporary folder. Before each test a fresh
 * servlet starts on a free port, and its URL is put into param.uriBase. After each test the
 * servlet stops and any Word left running is quit. The assertions read the printed lines, the
 * applet's message list through Run.shown(), and the session files the servlet writes, such as
 * 4f2a9c.committed.
 */
package norvora.util.tools.fileedit.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import norvora.util.tools.fileedit.Pages;
import norvora.util.tools.fileedit.common.FileEditConnector;
import norvora.util.tools.fileedit.common.WordManagement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.FileEditServlet;
import standin.Word;

/**
 * FileEditApplet's jobs, hosted by the browser stand-in on stubs/pages/file-edit against the
 * FileEdit servlet stand-in, in the order of the jobs: WordManagement keeps its end-of-session
 * flag for the JVM once a document has been closed in Word.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileEditAppletTest {

  /**
   * Chromium user-data folders are looked up under the "Local" folder that sits beside APPDATA's
   * folder. The Chrome and intake tests delete this folder and build it again.
   */
  private static final Path LOCAL = Paths.get(System.getenv("APPDATA")).getParent().resolve("Local");

  @TempDir
  Path sessions;

  private HttpServer servlet;

  /**
   * Removing both the property and the jacob folder makes the first job extract the DLL itself.
   * The first test then checks for that DLL at jacob/jacob-1.20-x64.dll.
   */
  @BeforeAll
  static void noDllYet() throws IOException {
    System.clearProperty("jacob.dll.path");
    FileUtils.deleteDirectory(new File("jacob"));
  }

  @BeforeEach
  void startServlet() throws IOException {
    newSession();
    // Port 0 lets the system choose a free port, which page() reads back into param.uriBase.
    servlet = FileEditServlet.start(0, sessions);
  }

  /** Gives the servlet the sample session, which stop clears. */
  private void newSession() throws IOException {
    // This is also called in the middle of a test, to put back session files that an earlier
    // browse in the same test cleared or deleted.
    FileUtils.copyDirectory(Paths.get("stubs", "pages", "fileedit").toFile(), sessions.toFile());
  }

  @AfterEach
  void stopServletAndWord() throws IOException {
    // stop(0) shuts the servlet down without waiting for open exchanges.
    servlet.stop(0);
    if (Word.running() != null) {
      Word.running().Quit();
    }
  }

  private Properties page(String... overrides) throws IOException {
    Properties page = Pages.page("file-edit.properties", overrides);
    // This line points every page at this test's servlet, whatever the properties file holds.
    page.setProperty("param.uriBase", "http://127.0.0.1:" + servlet.getAddress().getPort());
    return page;
  }

  private static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  /**
   * Finds the path in the first "word: file" line that the Word show action printed, and fails the
   * test if there is none.
   */
  private static File wordFile(String printed) {
    Matcher matcher = Pattern.compile("word: file (.*)").matcher(printed);
    assertTrue(matcher.find(), printed);
    return new File(matcher.group(1));
  }

  /** Whether the file is gone within three seconds, as the applet deletes it a second late. */
  private static boolean deletedSoon(File file) throws InterruptedException {
    // Polls every 10 ms, at most 300 times, and stops as soon as the file is gone.
    for (int i = 0; i < 300 && file.exists(); i++) {
      Thread.sleep(10);
    }
    return !file.exists();
  }

  @Test
  @Order(1)
  void startOpensTheServletsDocumentInWord() throws Exception {
    // The wait of 1.5 gives the applet time to fetch the document and open it in Word before Word
    // is inspected.
    Pages.Run run = Pages.browse(page(), "wait 1.5", "word show");
    String printed = run.printed;

    assertTrue(read(Paths.get("jacob", "jacob-1.20-x64.dll")).startsWith("Stand-in"));
    // This checks that the t parameter is logged with its value. Each call to shown() sleeps 200
    // ms before it reads the list.
    assertTrue(run.shown().contains("INF::Param t ,value:TOKEN_REDACTED"), run.shown().toString());
    assertTrue(printed.contains("word: text Order DOC-7\nThe customer [[Customer|Ann Smith]] ordered"), printed);
    for (String property : new String[] { "Customer=Ann Smith", "Reference=DOC-7", "Amount=3 boxes" }) {
      assertTrue(printed.contains(property), printed);
    }
    assertTrue(printed.contains("caption Order DOC-7"), printed);
    assertTrue(printed.contains("page: publish norvora/fileedit/stopclose"), printed);
  }

  @Test
  @Order(2)
  void saveInWordIsLocalAndSaveAsIsBlocked() throws Exception {
    // A save in Word publishes localsave and stays on this computer. Save As on the .norvoraDoc
    // file is cancelled.
    Pages.Run run = Pages.browse(page(), "wait 1.5", "word save", "word saveas");

    assertTrue(run.printed.contains("page: publish norvora/fileedit/localsave"), run.printed);
    assertTrue(run.shown().contains("INF::The document was saved on this computer."), run.shown().toString());
    assertTrue(run.printed.contains(".norvoraDoc cancelled"), run.printed);
  }

  @Test
  @Order(3)
  void interimSaveCommitsTheSavedDocument() throws Exception {
    // The edit is saved in Word before interimSave, so the committed file on the servlet side
    // holds "four boxes".
    Pages.Run run = Pages.browse(page(), "wait 1.5", "word select three", "word type four", "word save",
      "call interimSave");

    assertTrue(read(sessions.resolve("4f2a9c.committed"))
      .contains("[[Customer|Ann Smith]] ordered four boxes"));
    assertTrue(run.shown().contains("INF::The document was saved in the application."), run.shown().toString());

    // For the second run, the session is restored first. A thread then waits up to 5 s (500 × 10
    // ms) until Word has a document open, and deletes the session's contents and details. The
    // interimSave that follows then fails, and the list shows the generic error. If the thread is
    // interrupted, it returns without deleting anything.
    newSession();
    Thread forget = new Thread(() -> {
      try {
        for (int i = 0; i < 500 && (Word.running() == null || Word.running().Documents().Count() == 0); i++) {
          Thread.sleep(10);
        }
      } catch (InterruptedException e) {
        return;
      }
      sessions.resolve("4f2a9c.contents").toFile().delete();
      sessions.resolve("4f2a9c.details").toFile().delete();
    });
    forget.start();
    Pages.Run unknown = Pages.browse(page(), "wait 2", "call interimSave");
    forget.join();

    assertTrue(unknown.shown().contains("ERR::Something went wrong."), unknown.shown().toString());
  }

  @Test
  @Order(4)
  void finalCommitReturnsToTheApplication() throws Exception {
    // The last wait of 1.5 lets the applet commit, publish returntoapp and delete its Word file
    // before the file is checked.
    String printed = Pages.browse(page(), "wait 1.5", "word show", "word select three", "word type four",
      "word save", "call finalCommit", "wait 1.5").printed;

    assertTrue(read(sessions.resolve("4f2a9c.committed")).contains("ordered four boxes"));
    assertTrue(printed.contains("page: publish norvora/fileedit/returntoapp"), printed);
    assertFalse(wordFile(printed).exists());
  }

  @Test
  @Order(5)
  void wrapUpEndsTheSessionWithoutCommit() throws Exception {
    // wrapUp shows the end-of-session warning and returns to the application. It deletes the Word
    // file and, unlike finalCommit, leaves no committed file.
    Pages.Run run = Pages.browse(page(), "wait 1.5", "word show", "call wrapUp", "wait 1.5");

    assertTrue(run.shown().contains("WRN::Msg.End.Sesssion"), run.shown().toString());
    assertTrue(run.printed.contains("page: publish norvora/fileedit/returntoapp"), run.printed);
    assertFalse(wordFile(run.printed).exists());
    assertFalse(Files.exists(sessions.resolve("4f2a9c.committed")));
  }

  @Test
  @Order(6)
  void insertTextGoesAtTheSelection() throws Exception {
    // The second insertText starts with a space and goes where the first one ended, so "Kind"
    // becomes "Best and warm".
    String printed = Pages.browse(page(), "wait 1.5", "word select Kind", "call insertText Best",
      "call insertText  and warm", "word show").printed;

    assertTrue(printed.contains("\nBest and warm regards\n"), printed);
  }

  @Test
  @Order(7)
  void closeInWordSavesAndPromptsForCommit() throws Exception {
    // Closing the document in Word saves the edit into the Word file and publishes docclose, which
    // prompts the page for a commit.
    String printed = Pages.browse(page(), "wait 1.5", "word show", "word select three", "word type four",
      "word close").printed;

    assertTrue(read(wordFile(printed).toPath()).contains("ordered four boxes"));
    assertTrue(printed.contains("page: publish norvora/fileedit/docclose"), printed);
  }

  @Test
  @Order(8)
  void stopClearsTheSessionAndQuitsWord() throws Exception {
    // The previous job's delayed delete is over before this document opens.
    Thread.sleep(1100);
    // stop deletes the Word file within the polling window, removes the session's contents and
    // details, and leaves no Word running.
    String printed = Pages.browse(page(), "wait 1.5", "word show", "stop").printed;

    assertTrue(deletedSoon(wordFile(printed)), printed);
    assertFalse(Files.exists(sessions.resolve("4f2a9c.contents")));
    assertFalse(Files.exists(sessions.resolve("4f2a9c.details")));
    assertEquals(null, Word.running());
  }

  @Test
  @Order(9)
  void chromeOpensThePagesFilesFoundByItsFilter() throws Exception {
    // Local is emptied first, so only files placed during this run can be found. The Chrome page
    // must lead the applet to the Default profile's File System entry, commit it, and delete the
    // entry afterwards.
    FileUtils.deleteDirectory(LOCAL.toFile());
    String printed = Pages.browse(page("chrome=true", "param.agent=chrome"), "wait 1.5", "word show",
      "call finalCommit").printed;

    assertTrue(printed.contains("Default/File System/000/t/00/00000001\n"), printed);
    assertTrue(printed.contains("Customer=Ann Smith"), printed);
    assertTrue(printed.contains("page: commits the document, final\n"), printed);
    assertTrue(printed.contains("page: publish norvora/fileedit/returntoapp"), printed);
    assertTrue(deletedSoon(LOCAL.resolve("Google/Chrome/User Data/Default/File System/000/t/00/00000001")
      .toFile()));
  }

  @Test
  @Order(10)
  void intakeFallsBackToTheSessionFolderFailsWithoutProfileAndReadsEdge() throws Exception {
    // A front end with no page is wired into both FileEditConnector and WordManagement. Word is
    // then initialised, so intakeData can open files directly.
    FileEditApplet frontEnd = Pages.frontEnd();
    FileEditConnector.setFrontEnd(frontEnd);
    WordManagement.setFrontEnd(frontEnd);
    WordManagement.initWordApp(false);
    Path chrome = files(LOCAL.resolve("Google/Chrome/User Data"));
    FileEditConnector.setBrowser("chrome");
    // The filter holds the details file's time and size, then the document's time and size, as the
    // Edge case below shows. With all four values set to 1, intake still opens 00000001 from the
    // profile's folder.
    FileEditConnector.setChromeFilter(new long[] { 1, 1, 1, 1 });

    assertTrue(FileEditConnector.intakeData());
    assertEquals(chrome.resolve("00000001").toString(), Word.running().ActiveDocument().FullName());

    // With Local gone there is no profile. Intake returns false, and the generic error is shown.
    // Word keeps the single document it already had.
    FileUtils.deleteDirectory(LOCAL.toFile());

    assertFalse(FileEditConnector.intakeData());
    // Wrapping the front end in a Run reuses shown() to read its message list without a browse.
    assertTrue(new Pages.Run("", frontEnd).shown().contains("ERR::Msg.Generic.Error"));
    assertEquals(1, Word.running().Documents().Count());

    Path edge = files(LOCAL.resolve("Microsoft/Edge/User Data"));
    FileEditConnector.setBrowser("edge_chromium");
    File details = edge.resolve("00000000").toFile();
    File document = edge.resolve("00000001").toFile();
    // This time the filter holds the exact modification times and sizes of the two Edge files.
    FileEditConnector.setChromeFilter(
      new long[] { details.lastModified(), details.length(), document.lastModified(), document.length() });

    assertTrue(FileEditConnector.intakeData());
    assertEquals(edge.resolve("00000001").toString(), Word.running().ActiveDocument().FullName());
    WordManagement.quit();
  }

  /** Places the sample session's details and document in a profile's file system. */
  private static Path files(Path userData) throws IOException {
    // The details go in as 00000000 and the document as 00000001. The folder is returned so that
    // callers can resolve both files.
    Path files = Files.createDirectories(userData.resolve("Default/File System/000/t/00"));
    Files.copy(Paths.get("stubs/pages/fileedit/4f2a9c.details"), files.resolve("00000000"));
    Files.copy(Paths.get("stubs/pages/fileedit/4f2a9c.contents"), files.resolve("00000001"));
    return files;
  }

  @Test
  @Order(11)
  void pageWithoutParamNamesServerOrDetailsStartsNoSession() throws Exception {
    // A key given alone removes param.pNames from the page.
    Pages.Run noNames = Pages.browse(page("param.pNames"), "wait 1");

    assertTrue(noNames.shown().contains("INF::Log.Params.No.Names"), noNames.shown().toString());

    Properties noServer = page();
    // With no server URL, neither run may reach the servlet. The check on "servlet:" lines below
    // covers both runs.
    noServer.remove("param.uriBase");
    Pages.Run noUri = Pages.browse(noServer, "wait 1");

    assertTrue(noUri.shown().contains("INF::Log.Params.No.URI"), noUri.shown().toString());
    assertFalse((noNames.printed + noUri.printed).contains("servlet:"));

    // Without a details file, the applet logs that it has no data stream and opens no document in
    // Word.
    Files.delete(sessions.resolve("4f2a9c.details"));
    Pages.Run noDetails = Pages.browse(page(), "wait 1.5", "word show");

    assertTrue(noDetails.shown().contains("INF::Log.No.Data.Stream"), noDetails.shown().toString());
    assertFalse(noDetails.printed.contains("word: file"), noDetails.printed);
  }
}
