package norvora.util.tools.fileedit;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.util.Map;

/**
 * Keeps the named bookmarks of a Word document in step with their expected
 * values, moving changed bookmarks to a name with a "_MODIFIED" suffix.
 */
public class WordDocumentBookmarksUpdater {

  private static final String MODIFIED_SUFFIX = "_MODIFIED";
  private static final int WD_UNDEFINED = 9999999;
  private final Map<String, String> bookmarks;
  private final Dispatch document;

  public WordDocumentBookmarksUpdater(Map<String, String> bookmarks, Dispatch doc) {
    this.document = doc;
    this.bookmarks = bookmarks;
  }

  /**
   * Renames each bookmark whose text or formatting differs from its expected
   * value to the "_MODIFIED" name, and restores a "_MODIFIED" bookmark to its
   * original name once its content matches the expected value again.
   */
  public void updateBookmarksIfChanged() {

    // Example: expected "Name" is "Smith" and the text reads "Smyth", so the bookmark becomes
    // "Name_MODIFIED"; once it reads "Smith" again with uniform formatting it is named "Name"
    // again. A bookmark absent under both names is left alone.
    Dispatch docBookmarks = Dispatch.get(document, "bookmarks").toDispatch();
    for (String name : bookmarks.keySet()) {
      String newBookmarkName = name + MODIFIED_SUFFIX;
      // A null expected value never equals the range text, so such a bookmark is always treated as
      // changed.
      String value = bookmarks.get(name); // Valid value for the named bookmark
      // Check if the bookmark exists in the document without the
      // '_MODIFIED' suffix - it either already has the correct content or we
      // need to 'fix' it (maybe it was deleted etc)
      Variant bookmarkExists = Dispatch.call(docBookmarks, "Exists", new Object[] { name });

      if (bookmarkExists.getBoolean()) {
        Dispatch existingBookmarkItem = Dispatch.call(docBookmarks, "ITEM", new Object[] { name }).toDispatch();
        Dispatch bookmarkRange = Dispatch.get(existingBookmarkItem, "range").toDispatch();
        String bookmarkRangeText = Dispatch.get(bookmarkRange, "Text").getString();
        if (!bookmarkRangeText.equals(value) || hasFormatting(bookmarkRange)) {
          Variant bookmarkFormattedText = Dispatch.get(bookmarkRange, "FormattedText");
          // The new bookmark is added on the original's range before the original is deleted,
          // since the range is read through it; deleting a bookmark removes only the name, not the
          // text.
          Dispatch.call(docBookmarks, "Add", new Object[] { newBookmarkName, bookmarkFormattedText });
          Dispatch.call(existingBookmarkItem, "Delete");
        }
      } else {
        // the bookmark doesn't exist in the tested format (no suffix) then it
        // may be hiding under the '_MODIFIED' name
        Variant newBookmarkExists = Dispatch.call(docBookmarks, "Exists", new Object[] { newBookmarkName });
        if (newBookmarkExists.getBoolean()) {
          Dispatch bookmarkItem = Dispatch.call(docBookmarks, "ITEM", new Object[] { newBookmarkName }).toDispatch();
          Dispatch bookmarkRange = Dispatch.get(bookmarkItem, "range").toDispatch();
          String bookmarkRangeText = Dispatch.get(bookmarkRange, "Text").getString();
          if (bookmarkRangeText.equals(value) && !hasFormatting(bookmarkRange)) {
            Variant bookmarkFormattedText = Dispatch.get(bookmarkRange, "FormattedText");
            Dispatch.call(docBookmarks, "Add", new Object[] { name, bookmarkFormattedText });

            Dispatch.call(bookmarkItem, "Delete");
          }
        }
      }
    }
  }

  // Detects mixed formatting within the bookmark's range, for which Word
  // reports an undefined value (or an empty font name).
  private boolean hasFormatting(Dispatch bookmarkRange) {

    // Uniform formatting, such as a fully bold range, returns a defined value and does not count;
    // only mixed formatting does.
    boolean hasBold = Dispatch.get(bookmarkRange, "Bold").getInt() == WD_UNDEFINED;
    boolean hasItalic = Dispatch.get(bookmarkRange, "Italic").getInt() == WD_UNDEFINED;
    boolean hasUnderline = Dispatch.get(bookmarkRange, "Underline").getInt() == WD_UNDEFINED;

    Dispatch font = Dispatch.get(bookmarkRange, "Font").toDispatch();
    boolean hasFont = Dispatch.get(font, "name").getString().length() == 0;

    boolean hasBackgroundColour = Dispatch.get(bookmarkRange, "HighlightColorIndex").getInt() == WD_UNDEFINED;
    boolean hasFontColour = Dispatch.get(font, "Color").getInt() == WD_UNDEFINED;

    boolean hasFormatting = hasBold || hasItalic || hasUnderline || hasFont || hasBackgroundColour || hasFontColour;

    return hasFormatting;
  }
}
