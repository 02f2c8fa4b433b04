/*
 * Stand-in for Microsoft Word (Word.Application), a host program that can't run here: served to
 * new ActiveXComponent("Word.Application") through ComObject.create. It keeps its documents as
 * UTF-8 text files, each bookmark written [[name|text]] around its text, and raises
 * DocumentBeforeSave, DocumentBeforeClose and Quit to the connected sinks. Only what the
 * applets call, and the user's actions (the user* methods and describe).
 */
package standin;

import com.jacob.com.ComFailException;
import com.jacob.com.Variant;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Word.Application.
 */
public class Word extends ComObject {

  private static final Pattern BOOKMARK = Pattern.compile("\\[\\[([^|\\[\\]]+)\\|(.*?)\\]\\]", Pattern.DOTALL);

  private static final int WD_UNDEFINED = 9999999;

  private static Word running;

  private final List<Document> documents = new ArrayList<Document>();

  private Document active;

  private final int[] selection = new int[2];

  private boolean quit;

  private String statusBar = "";

  private String userName = "";

  private final Options options = new Options();

  private final Template normalTemplate = new Template();

  /**
   * @return the running Word, started when none runs.
   */
  public static synchronized Word attach() {
    if (running == null || running.quit) {
      running = new Word();
    }
    return running;
  }

  /**
   * @return the running Word, or null when none runs.
   */
  public static synchronized Word running() {
    return running == null || running.quit ? null : running;
  }

  @Override
  public boolean exited() {
    return quit;
  }

  private static void print(String line) {
    System.out.println("word: " + line);
  }

  /** A member object of this Word, gone once Word has quit. */
  public class Part extends ComObject {

    @Override
    public boolean exited() {
      return quit;
    }
  }

  // Word.Application's members.

  public Documents Documents() {
    return new Documents();
  }

  public Document ActiveDocument() {
    if (active == null) {
      throw new ComFailException("This command is not available because no document is open.");
    }
    return active;
  }

  public DocWindow ActiveWindow() {
    return ActiveDocument().window;
  }

  public Selection Selection() {
    return new Selection();
  }

  public Options Options() {
    return options;
  }

  public Template NormalTemplate() {
    return normalTemplate;
  }

  public String version() {
    return System.getProperty("standin.word.version", "16.0");
  }

  public void setVisible(boolean visible) {
    // The stand-in has no window to show.
  }

  public void setDisplayStatusBar(boolean display) {
    // The status bar is always there to describe.
  }

  public void setStatusBar(String text) {
    statusBar = text;
  }

  public String UserName() {
    return userName;
  }

  public void setUserName(String name) {
    userName = name;
  }

  public void Activate() {
    // The stand-in has no window to bring forward.
  }

  /**
   * Closes each open document with its DocumentBeforeClose, then raises Quit and exits.
   */
  public void Quit() throws IOException {
    for (Document document : new ArrayList<Document>(documents)) {
      if (documents.contains(document) && !document.close(false)) {
        print("quit cancelled");
        return;
      }
    }
    raise("Quit");
    quit = true;
    print("quit");
  }

  /** Documents collection. */
  public class Documents extends Part {

    public Document Open(String path) throws IOException {
      Document document = new Document(new File(path).getAbsoluteFile());
      documents.add(document);
      activate(document);
      selection[0] = document.text.length();
      selection[1] = selection[0];
      return document;
    }

    public int Count() {
      return documents.size();
    }
  }

  private void activate(Document document) {
    active = document;
    selection[0] = 0;
    selection[1] = 0;
  }

  /** Word.Options. */
  public class Options extends Part {

    private int saveInterval = 10;

    public int SaveInterval() {
      return saveInterval;
    }

    public void setSaveInterval(int minutes) {
      saveInterval = minutes;
    }
  }

  /** The Normal template, which the stand-in never changes. */
  public class Template extends Part {

    public void setSaved(boolean saved) {
      // Nothing to save.
    }
  }

  /** A document's window. */
  public class DocWindow extends Part {

    private String caption;

    DocWindow(String caption) {
      this.caption = caption;
    }

    public void setCaption(String caption) {
      this.caption = caption;
    }

    public void setWindowState(int state) {
      // The stand-in has no window to maximize.
    }
  }

  /** The selection in the active document. */
  public class Selection extends Part {

    /** Replaces the selection with the text, which is then selected. */
    public void setText(String text) {
      ActiveDocument().replace(selection[0], selection[1], text);
      selection[1] = selection[0] + text.length();
    }

    /** Collapses the selection to its end. */
    public void MoveRight() {
      selection[0] = selection[1];
    }
  }

  /** A document. */
  public class Document extends Part {

    private final File file;

    private final StringBuilder text = new StringBuilder();

    private final List<Boolean> bold = new ArrayList<Boolean>();

    private final Map<String, int[]> bookmarks = new LinkedHashMap<String, int[]>();

    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    private final DocWindow window;

    private boolean saved = true;

    private boolean inBeforeSave;

    Document(File file) throws IOException {
      this.file = file;
      window = new DocWindow(file.getName());
      String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      Matcher matcher = BOOKMARK.matcher(content);
      int pos = 0;
      while (matcher.find()) {
        text.append(content, pos, matcher.start());
        int start = text.length();
        text.append(matcher.group(2));
        bookmarks.put(matcher.group(1), new int[] { start, text.length() });
        pos = matcher.end();
      }
      text.append(content.substring(pos));
      bold.addAll(Collections.nCopies(text.length(), Boolean.FALSE));
    }

    public String FullName() {
      return file.getPath();
    }

    public boolean Saved() {
      return saved;
    }

    public void setSaved(boolean saved) {
      this.saved = saved;
    }

    /** Saves from code: a cancelled save throws. */
    public void Save() throws IOException {
      if (!save(false)) {
        throw new ComFailException("Command failed");
      }
    }

    public void Close(boolean saveChanges) throws IOException {
      close(saveChanges);
    }

    public Windows Windows() {
      return new Windows();
    }

    public Properties CustomDocumentProperties() {
      return new Properties();
    }

    public Fields Fields() {
      return new Fields();
    }

    public Bookmarks Bookmarks() {
      return new Bookmarks();
    }

    /** Writes the file, unless DocumentBeforeSave cancels; a save while it is handled just writes. */
    boolean save(boolean saveAs) throws IOException {
      if (!inBeforeSave) {
        Variant saveAsUi = new Variant(saveAs, true);
        Variant cancel = new Variant(false, true);
        inBeforeSave = true;
        try {
          Word.this.raise("DocumentBeforeSave", new Variant(this), saveAsUi, cancel);
        } finally {
          inBeforeSave = false;
        }
        if (saveAs && !saveAsUi.getBooleanRef()) {
          print("Save As dialog suppressed");
        }
        if (cancel.getBooleanRef()) {
          print("save of " + file.getName() + " cancelled");
          return false;
        }
        if (saveAsUi.getBooleanRef()) {
          print("Save As dialog shown");
        }
      }
      Files.write(file.toPath(), serialize().getBytes(StandardCharsets.UTF_8));
      saved = true;
      print("saved " + file.getName());
      return true;
    }

    /** Closes after DocumentBeforeClose, unless it cancels. */
    boolean close(boolean saveChanges) throws IOException {
      Variant cancel = new Variant(false, true);
      Word.this.raise("DocumentBeforeClose", new Variant(this), cancel);
      if (!documents.contains(this)) {
        return true;
      }
      if (cancel.getBooleanRef()) {
        print("close of " + file.getName() + " cancelled");
        return false;
      }
      if (saveChanges && !saved) {
        save(false);
      }
      documents.remove(this);
      if (active == this) {
        activate(documents.isEmpty() ? null : documents.get(documents.size() - 1));
      }
      print("closed " + file.getName());
      return true;
    }

    /** Replaces [start, end) with the text; the bookmarks around it move and resize. */
    void replace(int start, int end, String replacement) {
      text.replace(start, end, replacement);
      bold.subList(start, end).clear();
      bold.addAll(start, Collections.nCopies(replacement.length(), Boolean.FALSE));
      int delta = replacement.length() - (end - start);
      for (int[] span : bookmarks.values()) {
        for (int i = 0; i < 2; i++) {
          if (span[i] >= end && (span[i] > start || i == 1)) {
            span[i] += delta;
          } else if (span[i] >= start && span[i] < end) {
            span[i] = i == 0 ? start : start + replacement.length();
          }
        }
      }
      saved = false;
    }

    /** @return the text with each bookmark written [[name|text]] around its text. */
    String serialize() {
      List<Map.Entry<String, int[]>> sorted = new ArrayList<Map.Entry<String, int[]>>(bookmarks.entrySet());
      sorted.sort((a, b) -> a.getValue()[0] - b.getValue()[0]);
      StringBuilder out = new StringBuilder();
      int pos = 0;
      for (Map.Entry<String, int[]> bookmark : sorted) {
        int[] span = bookmark.getValue();
        if (span[0] >= pos) {
          out.append(text, pos, span[0]).append("[[").append(bookmark.getKey()).append('|')
            .append(text, span[0], span[1]).append("]]");
          pos = span[1];
        }
      }
      return out.append(text.substring(pos)).toString();
    }

    /** The document's windows. */
    public class Windows extends Part {

      public DocWindow ITEM(int index) {
        if (index != 1) {
          throw new ComFailException("The requested member of the collection does not exist.");
        }
        return window;
      }
    }

    /** CustomDocumentProperties. */
    public class Properties extends Part {

      public int Count() {
        return properties.size();
      }

      public Property Item(int index) {
        if (index < 1 || index > properties.size()) {
          throw new ComFailException("Invalid property index " + index);
        }
        return new Property(new ArrayList<String>(properties.keySet()).get(index - 1));
      }

      public Property Item(String name) {
        if (!properties.containsKey(name)) {
          throw new ComFailException("Invalid property name " + name);
        }
        return new Property(name);
      }

      public Property Add(String name, boolean linkToContent, int type, Object value) {
        if (properties.containsKey(name)) {
          throw new ComFailException("Property " + name + " already exists");
        }
        properties.put(name, value);
        return new Property(name);
      }
    }

    /** A custom document property. */
    public class Property extends Part {

      private final String name;

      Property(String name) {
        this.name = name;
      }

      public String Name() {
        return name;
      }

      public void setValue(Object value) {
        properties.put(name, value);
      }
    }

    /** The document's fields. */
    public class Fields extends Part {

      /** The stand-in's documents hold no field codes, so there is nothing to refresh. */
      public int Update() {
        return 0;
      }
    }

    /** The document's bookmarks. */
    public class Bookmarks extends Part {

      public boolean Exists(String name) {
        return bookmarks.containsKey(name);
      }

      public Bookmark ITEM(String name) {
        if (!bookmarks.containsKey(name)) {
          throw new ComFailException("The requested member of the collection does not exist.");
        }
        return new Bookmark(name);
      }

      public Bookmark Add(String name, Range range) {
        bookmarks.put(name, new int[] { range.span[0], range.span[1] });
        return new Bookmark(name);
      }
    }

    /** A bookmark. */
    public class Bookmark extends Part {

      private final String name;

      Bookmark(String name) {
        this.name = name;
      }

      public Range Range() {
        return new Range(bookmarks.get(name));
      }

      public void Delete() {
        bookmarks.remove(name);
      }
    }

    /** A range of the text; a bookmark's range follows the bookmark. */
    public class Range extends Part {

      private final int[] span;

      Range(int[] span) {
        this.span = span;
      }

      public String Text() {
        return text.substring(span[0], span[1]);
      }

      public Range FormattedText() {
        return this;
      }

      /** @return 0 when no character is bold, -1 when all are, 9999999 when mixed. */
      public int Bold() {
        List<Boolean> flags = bold.subList(span[0], span[1]);
        if (!flags.contains(Boolean.TRUE)) {
          return 0;
        }
        return flags.contains(Boolean.FALSE) ? WD_UNDEFINED : -1;
      }

      public int Italic() {
        return 0;
      }

      public int Underline() {
        return 0;
      }

      public int HighlightColorIndex() {
        return 0;
      }

      public Font Font() {
        return new Font();
      }
    }

    /** A range's font, uniform in the stand-in. */
    public class Font extends Part {

      public String Name() {
        return "Calibri";
      }

      public int Color() {
        return 0;
      }
    }
  }

  // The user's actions.

  /**
   * Selects the first occurrence of a text in the active document.
   *
   * @param what the text.
   */
  public void userSelect(String what) {
    int start = ActiveDocument().text.indexOf(what);
    if (start < 0) {
      print(what + " not found");
      return;
    }
    selection[0] = start;
    selection[1] = start + what.length();
  }

  /**
   * Types over the selection, leaving the insertion point after the text.
   *
   * @param what the text.
   */
  public void userType(String what) {
    ActiveDocument().replace(selection[0], selection[1], what);
    selection[0] += what.length();
    selection[1] = selection[0];
  }

  /**
   * Makes the selection bold.
   */
  public void userBold() {
    Document document = ActiveDocument();
    Collections.fill(document.bold.subList(selection[0], selection[1]), Boolean.TRUE);
    document.saved = false;
  }

  /**
   * Saves the active document.
   *
   * @param saveAs true for Save As.
   * @throws IOException when the file can't be written.
   */
  public void userSave(boolean saveAs) throws IOException {
    ActiveDocument().save(saveAs);
  }

  /**
   * Closes the active document.
   *
   * @throws IOException when the file can't be written.
   */
  public void userClose() throws IOException {
    ActiveDocument().close(false);
  }

  /**
   * @return the active document: file, text with its bookmarks, custom properties, Saved, caption
   *         and status bar.
   */
  public String describe() {
    Document document = ActiveDocument();
    return "word: file " + document.file + "\nword: text " + document.serialize() + "\nword: properties "
      + document.properties + "\nword: saved " + document.saved + ", caption " + document.window.caption
      + ", status bar " + statusBar;
  }
}
