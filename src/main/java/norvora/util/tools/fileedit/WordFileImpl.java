/*
 * Reads and overwrites one document file on disk as whole byte arrays and reports its absolute
 * path; the file is fixed at construction and every method works on it.
 */
package norvora.util.tools.fileedit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Implementation for {@link WordFile}.
 */
public class WordFileImpl implements WordFile {

  private final File file;

  public WordFileImpl(final File fileOnDisk) {

    this.file = fileOnDisk;
  }

  @Override
  public byte[] readBytes() throws IOException {

    InputStream in = new FileInputStream(file);
    final byte[] data = IOUtils.toByteArray(in);

    IOUtils.closeQuietly(in);

    return data;
  }

  @Override
  public void writeBytes(final byte[] wordDocBytes) throws IOException {

    // openOutputStream creates missing parent directories and truncates existing content, so the
    // file ends up holding exactly the given bytes.
    OutputStream out = FileUtils.openOutputStream(file);
    IOUtils.copy(new ByteArrayInputStream(wordDocBytes), out);
    out.flush();
    IOUtils.closeQuietly(out);
  }

  @Override
  public String getFullPath() {

    return this.file.getAbsolutePath();
  }
}
