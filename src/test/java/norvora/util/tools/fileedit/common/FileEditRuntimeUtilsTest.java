/*
 * Checks checkJacobDllsInstalled against a temporary working folder. A jacob.dll.path that is set
 * is enough, even for a file that does not exist, and no property and no file gives false. A
 * kJacobDll64 file under jacob/ both passes and is written back into the property. The system
 * properties are cloned when the test instance is built and restored after each test, since the
 * test changes user.dir and the DLL path.
 */
package norvora.util.tools.fileedit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.tools.fileedit.Pages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileEditRuntimeUtilsTest {

  private final Properties saved = (Properties) System.getProperties().clone();

  @TempDir
  Path workingFolder;

  @AfterEach
  void restoreProperties() {
    System.setProperties(saved);
  }

  @Test
  void jacobDllsInstalledWhenThePropertyIsSetOrTheDllIsInJacob() throws IOException {
    FileEditFrontEndAPI frontEnd = Pages.frontEnd();
    // Redirecting user.dir makes the DLL be looked for under this temporary folder's jacob
    // directory.
    System.setProperty("user.dir", workingFolder.toString());
    System.setProperty(FileEditConstants.JACOB_DLL_PATH, "elsewhere.dll");

    assertTrue(FileEditRuntimeUtils.checkJacobDllsInstalled(frontEnd));

    System.clearProperty(FileEditConstants.JACOB_DLL_PATH);

    assertFalse(FileEditRuntimeUtils.checkJacobDllsInstalled(frontEnd));

    // One byte is enough content, because only the file's presence is tested.
    Path dll = Files.createDirectories(workingFolder.resolve("jacob")).resolve(FileEditConstants.kJacobDll64);
    Files.write(dll, new byte[] { 1 });

    assertTrue(FileEditRuntimeUtils.checkJacobDllsInstalled(frontEnd));
    assertEquals(dll.toString(), System.getProperty(FileEditConstants.JACOB_DLL_PATH));
  }
}
