package norvora.util.tools.fileedit.nativehost;

import norvora.util.tools.fileedit.common.FileEditConstants;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Finds the profile folders of a Chromium based browser by walking the top
 * level of its user-data folder.
 */
public class ChromeProfileVisitor extends SimpleFileVisitor<Path> {

  /**
   * Names a profile folder, e.g. "Default" or "Profile 3".
   */
  private static final Pattern kProfileNamePattern =
    Pattern.compile(FileEditConstants.kProfileNamePatternString);

  private final Path userDataDir;

  private final List<Path> profiles = new ArrayList<Path>();

  private final Map<Path, Long> modified = new HashMap<Path, Long>();

  /**
   * @param userDataDir the browser's user-data folder.
   */
  public ChromeProfileVisitor(String userDataDir) {
    this.userDataDir = Paths.get(userDataDir);
  }

  /**
   * Walks the user-data folder.
   *
   * @return the profile folders directly under the user-data folder, most
   *         recently modified first; empty when there is none or the folder is
   *         missing.
   */
  public List<Path> getProfiles() {
    profiles.clear();
    modified.clear();
    if (Files.isDirectory(userDataDir)) {
      try {
        // At depth 1 the entries of the user-data folder reach visitFile, folders included.
        Files.walkFileTree(userDataDir, EnumSet.noneOf(FileVisitOption.class), 1, this);
      } catch (IOException e) {
        return Collections.emptyList();
      }
    }
    profiles.sort(Comparator.comparing(modified::get).reversed());
    return new ArrayList<Path>(profiles);
  }

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
    if (attributes.isDirectory()
      && kProfileNamePattern.matcher(file.getFileName().toString()).matches()) {
      profiles.add(file);
      modified.put(file, attributes.lastModifiedTime().toMillis());
    }
    return FileVisitResult.CONTINUE;
  }
}
