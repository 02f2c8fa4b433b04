package norvora.util.tools.fileedit;

import java.io.IOException;

/**
 * Represents the Word document.
 */
public interface WordFile {

  /**
   * Reads the contents of the document file.
   */
  public byte[] readBytes() throws IOException;

  /**
   * Writes the given bytes to the document file.
   */
  public void writeBytes(byte[] bytes) throws IOException;

  /**
   * Accesses the absolute path of the document file.
   */
  public String getFullPath();
}
