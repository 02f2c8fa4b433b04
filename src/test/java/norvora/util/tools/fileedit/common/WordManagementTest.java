/*
 * Feeds processDetails three chunks of a details stream, then opens an empty document in Word and
 * checks that every name=value pair appears in Word's description. In the chunks, pairs are
 * written name#|#value#|# and ";" ends a section. After the last ";" the pairs are written with
 * ">" as the separator, and all seven pairs must come through.
 */
package norvora.util.tools.fileedit.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.tools.fileedit.Pages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Word;

class WordManagementTest {

  @TempDir
  Path folder;

  @Test
  void detailsGiveNameValuePairsAndBookmarks() throws IOException {
    WordManagement.setFrontEnd(Pages.frontEnd());
    WordManagement.initWordApp(false);
    // The document must be set before openWordApplication, which opens this empty file.
    WordManagement.setDocument(Files.write(folder.resolve("order.txt"), new byte[0]).toFile());

    WordManagement.processDetails("Pair#|#1#|#Other#|#2#|#");
    WordManagement.processDetails("Last#|#3#|#Dropped#|#4;");
    WordManagement.processDetails("Before#|#5#|#;>Mark>6>Sign>7>");
    WordManagement.openWordApplication();

    // The description is taken before quit, because Word.running() may no longer return Word after
    // that.
    String properties = Word.running().describe();
    WordManagement.quit();
    for (String property : new String[] { "Pair=1", "Other=2", "Last=3", "Dropped=4", "Before=5", "Mark=6",
      "Sign=7" }) {
      assertTrue(properties.contains(property), properties);
    }
  }
}
