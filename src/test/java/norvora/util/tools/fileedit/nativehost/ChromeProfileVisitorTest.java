/*
 * Builds a user-data folder in a temporary directory and checks ChromeProfileVisitor.getProfiles.
 * Only top-level folders whose names match the profile pattern are returned, newest modification
 * time first.
 */
package norvora.util.tools.fileedit.nativehost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChromeProfileVisitorTest {

  @TempDir
  Path userData;

  private void folder(String name, long modified) throws IOException {
    // The time is set after the folder is created, so later reads see exactly this value.
    Files.setLastModifiedTime(Files.createDirectory(userData.resolve(name)), FileTime.fromMillis(modified));
  }

  @Test
  void profilesMostRecentlyModifiedFirstOthersLeftOut() throws IOException {
    folder("Default", 1_000_000L);
    folder("Profile 3", 3_000_000L);
    folder("Profile 1", 2_000_000L);
    // System Profile and Crashpad are newer than any profile, so only the name pattern can keep
    // them out of the list.
    folder("System Profile", 4_000_000L);
    folder("Crashpad", 5_000_000L);
    // Profile 2 lies one level down, beyond the walk's depth. Creating it changes Default's time,
    // so that time is set back to 1 000 000.
    Files.createDirectory(userData.resolve("Default").resolve("Profile 2"));
    Files.setLastModifiedTime(userData.resolve("Default"), FileTime.fromMillis(1_000_000L));
    // Profile 9 matches the pattern but is a file, so the isDirectory check drops it.
    Files.write(userData.resolve("Profile 9"), new byte[] { 1 });

    // The order follows the times: Profile 3 at 3 000 000, then Profile 1 at 2 000 000, then
    // Default at 1 000 000.
    assertEquals(
      Arrays.asList(userData.resolve("Profile 3"), userData.resolve("Profile 1"), userData.resolve("Default")),
      new ChromeProfileVisitor(userData.toString()).getProfiles());
  }

  @Test
  void missingFolderGivesNoProfile() {
    // The folder does not exist, so the walk is skipped and the list is empty rather than an
    // error.
    assertTrue(new ChromeProfileVisitor(userData.resolve("absent").toString()).getProfiles().isEmpty());
  }
}
