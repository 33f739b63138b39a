/*
 * Draws the badges and appends the suffixes shown after a branch name in a row. drawAheadBehind
 * builds the ahead/behind text and passes it to drawBadge, which saves the GC's font, colours and
 * antialias state and restores them after drawing. Both tag-message methods go through
 * appendTagLine and shortenTagMessage, each with its own length limit. The limits are read from
 * settings once, when the class loads.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The badges and suffixes of the rows of the branch panes (ahead/behind counts, worktree, tag message),
 * shared by the branch list, the refs tree and the log's ref items (moved here from BranchListItem).
 */
final class BranchBadges
{
  /**
   * The limit for the tag message in a row. If it comes out as 0, shortenTagMessage returns null
   * and no message is appended.
   */
  private static final int maxMessageLength =
    Settings.getInt("branches.tag.maxMessageLength", 0, 1000, 100);
  /**
   * The longer limit used in tooltips. It also turns the message off at 0.
   */
  private static final int maxMessageTooltipLength =
    Settings.getInt("branches.tag.maxMessageTooltipLength", 0, 4096, 1024);

  private BranchBadges()
  {
  }

  /**
   * Returns the horizontal space the badge took, as given by drawBadge, or 0 when there was
   * nothing to draw.
   */
  public static int drawAheadBehind(int aheadCount, int behindCount, Event e, Rectangle actualClientArea, boolean paintBackground)
  {
    StringBuilder aheadBehind = new StringBuilder();
    if (aheadCount > 0)
    {
      aheadBehind.append(CountFormatter.formatAhead(aheadCount));
    }
    if (behindCount > 0)
    {
      aheadBehind.append(CountFormatter.formatBehind(behindCount));
    }

    // Counts of 0 or below add no text, so ahead 0 and behind 0 draw nothing and take no space.
    if (aheadBehind.isEmpty())
      return 0;

    return drawBadge(aheadBehind.toString(),
      ThemeColors.getColor("aheadBehind.back", e.display),
      ThemeColors.getColor("aheadBehind.fore", e.display),
      paintBackground, actualClientArea, e.gc, e.display);
  }

  // Draws the text right-aligned in a rounded badge; returns the horizontal space taken.
  public static int drawBadge(String text, Color background, Color foreground, boolean paintBackground,
    Rectangle bounds, GC gc, Display display)
  {
    Font oldFont = gc.getFont();
    Color oldBackground = gc.getBackground();
    Color oldForeground = gc.getForeground();
    int state = ColorKeys.enableAntialias(gc);
    try
    {
      gc.setFont(Cleanup.getTheme().getSmallFont());
      int margin = 2 * ColorKeys.getScale(display);
      Point extent = gc.stringExtent(text);
      int textWidth = extent.x;
      int textHeight = extent.y;
      // Padding and corner radius follow the text height but never exceed the text width. For
      // example, width 40 and height 16 give hPadding 4, radius 8, badgeWidth 48, totalWidth 51
      // and arc 12.
      int hPadding = Math.min(textWidth, textHeight / 4);
      int radius = Math.min(textWidth, textHeight / 2);
      int badgeWidth = textWidth + 2 * hPadding;
      int totalWidth = badgeWidth + Math.max(3, textHeight / 5);
      // The badge's right edge sits margin pixels inside the right edge of the bounds.
      int x = bounds.x + bounds.width - badgeWidth - margin;
      int arc = 3 * radius / 2;
      if (paintBackground)
      {
        // This fill uses the background the GC had on entry, because setBackground comes after it.
        // The cleared strip is totalWidth wide, starting totalWidth from the right edge.
        gc.fillRectangle(bounds.x + bounds.width - totalWidth, bounds.y, totalWidth, bounds.height);
      }
      gc.setBackground(background);
      gc.fillRoundRectangle(x, bounds.y + (bounds.height - textHeight) / 2, badgeWidth, textHeight + 1, arc, arc);
      gc.setForeground(foreground);
      gc.drawString(text, x + hPadding, bounds.y + (bounds.height - textHeight) / 2, true);
      // The margin is added to the returned width, so the example above returns 53 when margin is
      // 2.
      return totalWidth + margin;
    }
    finally
    {
      // Restoring in finally leaves the caller's GC state unchanged even if drawing throws.
      ColorKeys.restoreAntialias(gc, state);
      gc.setForeground(oldForeground);
      gc.setBackground(oldBackground);
      gc.setFont(oldFont);
    }
  }

  public static void appendWorktreeInfo(@Nullable WorktreeInfo worktree, @NotNull RichTextSink rt)
  {
    // Without a worktree nothing is appended, not even the parenthesis.
    if (worktree == null)
      return;

    rt.appendColored(" (", ColorKey.SECONDARY);
    Integer modifiedCount = worktree.getModifiedCount();
    // The dot appears only when a modified count is known. A count of 0 picks the unmodified
    // colour key and any other value the modified one.
    if (modifiedCount != null)
    {
      rt.appendColored("\u25cf",
        new ColorKey(modifiedCount.intValue() == 0 ? "graph.dot.wtIndexUnmodified" : "graph.dot.wtIndexModified"));
      rt.appendColored(" ", ColorKey.SECONDARY);
    }

    rt.appendColored(worktree.isMain() ? "main worktree)" : "worktree)", ColorKey.SECONDARY);
  }

  /** Appends " - message" of a tag, shortened to one line; returns whether there was a message. */
  public static boolean appendTagMessageShort(@Nullable String tagMessage, @NotNull RichTextSink rt)
  {
    return appendTagLine(tagMessage, maxMessageLength, rt);
  }

  public static boolean appendTagMessageTooltip(@Nullable String tagMessage, @NotNull RichTextSink rt)
  {
    return appendTagLine(tagMessage, maxMessageTooltipLength, rt);
  }

  @Nullable
  static String shortenTagMessage(@Nullable String message, int maxLength)
  {
    // A null or blank message becomes null here and is never appended.
    String tagMessage = Strings.trimToNull(message);
    if (maxLength <= 0 || tagMessage == null)
      return null;

    // Carriage returns, line feeds and tabs become spaces so the message stays on one line, for
    // example "a\nb" becomes "a b", before Strings.truncate applies maxLength.
    return Strings.truncate(tagMessage.replace('\n', ' ').replace('\t', ' ').replace('\r', ' '), maxLength);
  }

  private static boolean appendTagLine(@Nullable String message, int maxLength, @NotNull RichTextSink rt)
  {
    String tagMessage = shortenTagMessage(message, maxLength);
    if (tagMessage == null)
      return false;

    // The " - " prefix separates the message from the text already appended.
    rt.appendColored(" - " + tagMessage, ColorKey.SECONDARY);
    return true;
  }
}
