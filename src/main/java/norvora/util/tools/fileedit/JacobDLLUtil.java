package norvora.util.tools.fileedit;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Extract the Jacob DLL file from the JAR to a known location & set the
 * 'jacob.dll.path' system property if not already defined.

 **/
public final class JacobDLLUtil {

  private static final String JACOB_DLL_SUBDIR_NAME = "jacob";
  private static final String JACOB_DLL_FILE_NAME_32_BIT = "jacob-1.15-M4-x86.dll";
  private static final String JACOB_DLL_FILE_NAME_64_BIT = "jacob-1.15-M4-x64.dll";
  private static final String JVM_IDENTIFIER_64_BIT = "64";
  /**
   * The known property for the path to the dll
   */
  private static final String JACOB_DLL_PATH = "jacob.dll.path";

  /**
   * Private constructor
   */
  private JacobDLLUtil() {
  // no impl
  }

  /**
   * Extracts the appropriate <tt>jacobXXX.dll</tt> to the <tt>jacob</tt>
   * subdirectory of the system temp directory and sets the
   * <tt>jacob.dll.path</tt> system property
   *
   * @throws IOException
   */
  public static void installDll(WordFileEditServices services) throws IOException {

    // An existing jacob.dll.path is respected, and nothing is extracted or overwritten.
    String jacobDllPath = System.getProperty(JACOB_DLL_PATH);

    // If jacob.dll.path has not been set, do it now as follows
    if (jacobDllPath == null) {
      services.trace(services.getParameter("Message.Jacob.Installed"));

      String jacobDllFileName;
      // The DLL must match the JVM, since a 32-bit JVM cannot load the 64-bit library or the
      // reverse.
      if (running64BitJVM()) {
        jacobDllFileName = JACOB_DLL_FILE_NAME_64_BIT;
      } else {
        jacobDllFileName = JACOB_DLL_FILE_NAME_32_BIT;
      }

      services.trace(services.getParameter("Message.Attempting.Load"), jacobDllFileName);

      // Get the location of the system's temp directory
      String systemTempDir = System.getProperty("java.io.tmpdir");

      File tempDir = new File(new File(systemTempDir), JACOB_DLL_SUBDIR_NAME);
      // A zero-length file, e.g. from an interrupted earlier copy, is treated as missing and
      // extracted again; a non-empty file is reused as it is.
      File dllFile = new File(tempDir, jacobDllFileName);

      // If the dll doesn't exist or has been corrupted then extract from Jar
      if (!dllFile.exists() || dllFile.length() == 0) {
        // Create a subdirectory for the dll
        if (!tempDir.exists()) {
          services.trace(services.getParameter("Message.Create.Dir"), tempDir);
          if (!tempDir.mkdirs()) {
            services.trace(services.getParameter("Message.Cannot.Create.Dir"), tempDir);
          }
        }
        // Delete it if it exists
        if (dllFile.exists()) {
          services.trace(services.getParameter("Message.Delete.DLL"), dllFile);
          if (!dllFile.delete()) {
            services.trace(services.getParameter("Message.Cannot.Delete.DLL"), dllFile);
          }
        }
        // Create the dll file
        services.trace(services.getParameter("Message.Create.DLL"), dllFile);
        // A false result only means the file already exists; copyURLToFile overwrites it either
        // way.
        if (!dllFile.createNewFile()) {
          // This is ok sometimes, just go ahead and populate the file
          services.trace(services.getParameter("Message.File.Existed"));
        }
        // Bulk copy the DLL file
        URL dllUrl = WordIntegrationApplet.class.getResource("/norvora/util/tools/fileedit/" + jacobDllFileName);
        // Need to populate the new empty dll file
        services.trace(services.getParameter("Message.Populate.DLL"), dllFile);
        FileUtils.copyURLToFile(dllUrl, dllFile);
      }
      // The property is set to the extracted file both when it was just copied and when it was
      // reused.
      String oldJacobDllPath = System.setProperty(JACOB_DLL_PATH, dllFile.toString());
      services.trace(services.getParameter("Message.System.Property"), JACOB_DLL_PATH,
          System.getProperty(JACOB_DLL_PATH), oldJacobDllPath);
      // if jacob.dll.path has been set
    } else {
      services.trace(services.getParameter("Message.Not.Set.DLL.Path"), jacobDllPath);
    }
  }

  private static boolean running64BitJVM() {

    String osArch = System.getProperty("os.arch");

    // Returns null if property not set.
    if (osArch == null) {
      return false;
    }
    // Any os.arch containing "64" counts as 64-bit, e.g. "amd64"; "x86" or an unset property gives
    // 32-bit.
    return osArch.contains(JVM_IDENTIFIER_64_BIT);
  }

}
