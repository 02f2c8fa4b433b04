/*
 * Opens a text file of [[name|value]] bookmarks in Word over COM, edits it as a user would, runs
 * WordDocumentBookmarksUpdater with the expected values and reads the saved file back. The
 * assertion sets the rule: a bookmark whose text or part of whose formatting differs from its
 * expected value gains _MODIFIED, and a _MODIFIED bookmark whose text matches again loses the
 * suffix.
 */
package norvora.util.tools.fileedit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Word;

class WordDocumentBookmarksUpdaterTest {

  @TempDir
  Path folder;

  /**
   * Each test instance starts its own Word over COM, and quitWord quits it after the test so that
   * no Word process carries over.
   */
  private final ActiveXComponent wordApp = new ActiveXComponent("Word.Application");

  @AfterEach
  void quitWord() {
    wordApp.invoke("Quit");
  }

  @Test
  void changedBookmarksMoveToModifiedAndMatchingOnesGetTheirNameBack() throws Exception {
    Path file = folder.resolve("letter.txt");
    Files.write(file, ("To [[Name|Smith]] of [[City|Paris]], [[Town_MODIFIED|Lyon]];"
      + " [[Sign|Ann]] [[Date_MODIFIED|May]]").getBytes(StandardCharsets.UTF_8));
    Dispatch documents = wordApp.getProperty("Documents").toDispatch();
    Dispatch document = Dispatch.call(documents, "Open", file.toString()).toDispatch();
    // Word.running() attaches to the instance started above, so the user actions below act on the
    // document just opened.
    Word word = Word.running();
    word.userSelect("Smith");
    word.userType("Smyth");
    // Bolding only "Par" changes part of the City bookmark, which makes it City_MODIFIED. Bolding
    // all of "Ann" and "May" is expected to leave Sign unchanged and to give Date its plain name
    // back.
    word.userSelect("Par");
    word.userBold();
    word.userSelect("Ann");
    word.userBold();
    word.userSelect("May");
    word.userBold();

    Map<String, String> expected = new HashMap<String, String>();
    expected.put("Name", "Smith");
    expected.put("City", "Paris");
    expected.put("Town", "Lyon");
    expected.put("Sign", "Ann");
    expected.put("Date", "May");
    // Gone has no bookmark in the file, and the expected text shows that it adds nothing.
    expected.put("Gone", "Here");
    new WordDocumentBookmarksUpdater(expected, document).updateBookmarksIfChanged();

    // Saving writes the updated bookmarks back to the text file, so the assertion reads them from
    // disk.
    Dispatch.call(document, "Save");
    assertEquals("To [[Name_MODIFIED|Smyth]] of [[City_MODIFIED|Paris]], [[Town|Lyon]];"
      + " [[Sign|Ann]] [[Date|May]]", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
  }
}
