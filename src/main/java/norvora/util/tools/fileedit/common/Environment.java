package norvora.util.tools.fileedit.common;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A simple wrapper for retrieving system-level information, such as local file
 * paths.
 */
public class Environment {

  /**
   * Constructs an instance.
   */
  public Environment() {
  }

  /**
   * Gets the current user's AppData directory.
   *
   * @return The user's AppData directory.
   */
  public static String getAppData() {
    // Returns null when APPDATA is not set.
    return System.getenv("APPDATA"); //$NON-NLS-1$
  }

  /**
   * Gets the system's input stream.
   *
   * @return The system's input stream.
   */
  public static InputStream getSystemIn() {
    // Exposes System.in as a plain InputStream.
    return System.in;
  }

  /**
   * Gets the system's output stream.
   *
   * @return The system's output stream.
   */
  public static OutputStream getSystemOut() {
    // Exposes System.out as a plain OutputStream.
    return System.out;
  }
}
