/*
 * Drives WordIntegrationApplet through Pages.browse on the word-integration page, once as a plain
 * browser and once with ie=true. Each test scripts browser and Word actions and asserts on the
 * exact fragments the run printed, so changing a message in the applet breaks these tests. Each
 * test loads the page again through page(ie). quitWord clears the Word version property and quits
 * any Word left running, so the next test starts without one.
 */
package norvora.util.tools.fileedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Word;

/**
 * WordIntegrationApplet's jobs, hosted by the browser stand-in on stubs/pages/word-integration.
 */
class WordIntegrationAppletTest {

  /**
   * This is the alert the page shows when the applet is unloaded or stopped while Word still holds
   * the document. The unload test and the stop test both use it, in each browser mode.
   */
  private static final String ALERT_STILL_OPEN =
    "dialog: Alert: The document is still open in Word: its changes will not be returned.";

  @TempDir
  Path folder;

  @AfterEach
  void quitWord() throws IOException {
    // emptyTemplateAlertsAndOldWordSuppressesSaveAs sets this property to 9.0. Clearing it keeps
    // every later test on the default Word version.
    System.clearProperty("standin.word.version");
    if (Word.running() != null) {
      Word.running().Quit();
    }
  }

  /**
   * Only the ie key is overridden. Every other value comes from word-integration.properties.
   */
  private static Properties page(boolean ie) throws IOException {
    return Pages.page("word-integration.properties", "ie=" + ie);
  }

  /**
   * Only the printed output is kept; the hosted applet is dropped.
   */
  private static String browse(Properties page, String... actions) throws Exception {
    return Pages.browse(page, actions).printed;
  }

  @Test
  void startOpensThePagesDocumentInWord() throws Exception {
    String printed = browse(page(false), "word show");

    // The applet is expected to have pointed jacob.dll.path at a DLL it wrote, and that file's
    // text must begin with the asserted marker.
    File dll = new File(System.getProperty("jacob.dll.path"));
    assertTrue(new String(Files.readAllBytes(dll.toPath()), StandardCharsets.UTF_8).startsWith("Stand-in"));
    assertTrue(printed.contains("word: text Dear customer,\nwe confirm the amount of [[Amount|100 EUR]]"), printed);
    assertTrue(printed.contains("word: properties {Customer=Ann Smith, Reference=A-42}"), printed);
    assertTrue(printed.contains("caption Letter to the customer"), printed);
    assertTrue(printed.contains("page: status The document is open in Word."), printed);
  }

  @Test
  void saveInWordSendsTheDocumentToThePage() throws Exception {
    // The edit is saved in Word before the page calls mainApplicationPageLoaded with the edit URL.
    // The docField line then carries the text with "Kind" replaced by "Best", and the status bar
    // reports both the save and its end.
    String printed = browse(page(false), "word select Kind", "word type Best", "word save", "word show",
      "call mainApplicationPageLoaded http://127.0.0.1:8080/app/letter/edit", "word show");

    assertTrue(printed.contains("page: textarea docField <- the document: Dear customer,\\n"
      + "we confirm the amount of [[Amount|100 EUR]] for your order.\\nBest regards\\n"), printed);
    assertTrue(printed.contains("status bar Saving the document...\n"), printed);
    assertTrue(printed.contains("status bar The document has been saved.\n"), printed);
  }

  @Test
  void closeInWordReturnsToThePageAndQuitsWord() throws Exception {
    // The test attaches before browsing, so it holds a handle that can still read Word's options
    // after the applet has quit Word. The applet is expected to leave the save interval at 10.
    Word word = Word.attach();
    // Closing with unsaved edits returns the edited text to docField, ends the page and closes the
    // applet window.
    String unsaved = browse(page(false), "word select Kind", "word type Best", "word close");

    assertTrue(unsaved.contains("page: finished"), unsaved);
    assertTrue(unsaved.contains("page: textarea docField <- the document: Dear customer,\\n"
      + "we confirm the amount of [[Amount|100 EUR]] for your order.\\nBest regards\\n"), unsaved);
    assertTrue(unsaved.contains("browser: applet window closed"), unsaved);
    assertTrue(unsaved.contains("word: quit"), unsaved);
    assertEquals(10, word.Options().SaveInterval());

    // This run closes without edits. Only the output after the DocumentBeforeClose event is
    // searched, so earlier lines cannot satisfy the checks. No textarea is written and the applet
    // window stays open, but Word still quits.
    String saved = browse(page(false), "word close");
    String afterClose = saved.substring(saved.indexOf("COM event DocumentBeforeClose"));

    assertTrue(afterClose.contains("page: finished"), saved);
    assertFalse(afterClose.contains("page: textarea"), saved);
    assertFalse(saved.contains("browser: applet window closed"), saved);
    assertTrue(afterClose.contains("word: quit"), saved);
  }

  @Test
  void changedBookmarkComesBackModified() throws Exception {
    // Changing the Amount value in Word brings the bookmark back under the name Amount_MODIFIED.
    String printed = browse(page(false), "word select 100 EUR", "word type 120 EUR", "word save");

    assertTrue(printed.contains("page: textarea docField <- the document: Dear customer,\\n"
      + "we confirm the amount of [[Amount_MODIFIED|120 EUR]] for your order."), printed);
  }

  @Test
  void internetExplorerWindowsAndNavigation() throws Exception {
    // Six actions run in the IE mode. Navigating the main window to the saved page and to the
    // error page is allowed, and about:blank is cancelled, followed by a TRACE line. Leaving for
    // an outside site and opening a new window are both refused with an alert. Moving the applet's
    // window elsewhere is cancelled. The "skipped" and "Found" lines come from the applet's search
    // for its windows.
    String printed = browse(page(true), "navigate http://127.0.0.1:8080/app/letter/saved",
      "navigate res://ieframe.dll/dnserror.htm", "navigate about:blank", "navigate http://example.org/",
      "new-window", "navigate-applet http://127.0.0.1:8080/app/other");

    assertTrue(printed.contains("Not an Internet Explorer window: skipped"), printed);
    assertTrue(printed.contains("Not an HTML document: skipped"), printed);
    assertTrue(printed.contains("Found the main application window"), printed);
    assertTrue(printed.contains("Found the applet window"), printed);
    assertTrue(printed.contains("browser: navigated to http://127.0.0.1:8080/app/letter/saved"), printed);
    assertTrue(printed.contains("browser: navigated to res://ieframe.dll/dnserror.htm"), printed);
    assertTrue(printed.contains("browser: navigation to about:blank cancelled\nTRACE"), printed);
    assertTrue(printed.contains("dialog: Alert: You can't leave this page while the document is open in Word.\n"
      + "browser: navigation to http://example.org/ cancelled"), printed);
    assertTrue(printed.contains("dialog: Alert: You can't leave this page while the document is open in Word.\n"
      + "browser: new window refused"), printed);
    assertTrue(printed.contains("browser: navigation to http://127.0.0.1:8080/app/other cancelled"), printed);
  }

  @Test
  void mainPageUnloadingWhileTheDocumentIsOpenAlerts() throws Exception {
    // Without IE the page calls mainApplicationPageUnloaded directly. The Word this leaves open is
    // quit by hand, so that the IE run starts its own.
    String printed = browse(page(false), "call mainApplicationPageUnloaded");

    assertTrue(printed.contains(ALERT_STILL_OPEN), printed);
    Word.running().Quit();

    String ie = browse(page(true), "close-main");

    assertTrue(ie.contains(ALERT_STILL_OPEN), ie);
    // In IE the alert must be printed before the applet window closes.
    assertTrue(ie.indexOf(ALERT_STILL_OPEN) < ie.indexOf("browser: applet window closed"), ie);
  }

  @Test
  void stopReleasesEverythingButLeavesWordHoldingTheDocument() throws Exception {
    // stop shows the alert but leaves Word running with its document, while the temporary file
    // behind that document is already deleted. A later save in Word must print only Word's own
    // line, with no output from the applet.
    String printed = browse(page(false), "stop");

    assertTrue(printed.contains(ALERT_STILL_OPEN), printed);
    Word word = Word.running();
    assertNotNull(word);
    File tempFile = new File(word.ActiveDocument().FullName());
    assertFalse(tempFile.exists());
    // System.out is captured only around the save, and restored in the finally block even if the
    // save throws.
    PrintStream out = System.out;
    ByteArrayOutputStream afterStop = new ByteArrayOutputStream();
    System.setOut(new PrintStream(afterStop, true, "UTF-8"));
    try {
      word.userSave(false);
    } finally {
      System.setOut(out);
    }
    assertEquals("word: saved " + tempFile.getName() + "\n", afterStop.toString("UTF-8"));
    word.Quit();

    // In IE, stop also closes the main window.
    String ie = browse(page(true), "stop");

    assertTrue(ie.contains(ALERT_STILL_OPEN), ie);
    assertTrue(ie.contains("browser: main window closed"), ie);
  }

  @Test
  void emptyTemplateAlertsAndOldWordSuppressesSaveAs() throws Exception {
    // An empty file passed as the details textarea makes the applet alert and open the document
    // with no properties. The Word version 9.0 property makes the Save As dialog be suppressed.
    Path empty = Files.createFile(folder.resolve("empty.xml"));
    Properties page = page(false);
    page.setProperty("textarea.detailsField", empty.toString());
    System.setProperty("standin.word.version", "9.0");

    String printed = browse(page, "word saveas", "word show");

    assertTrue(printed.contains("dialog: Alert: The document came without its details."), printed);
    assertTrue(printed.contains("word: properties {}"), printed);
    assertTrue(printed.contains("word: Save As dialog suppressed"), printed);
  }
}
