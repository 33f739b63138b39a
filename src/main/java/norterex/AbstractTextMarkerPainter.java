/*
 * Paints decorations onto a styled text widget line by line and turns what it paints into mouse
 * targets. For each line, paint asks the subclass for an item. A null item lets a range box be
 * drawn at the right edge, a HiddenLines item becomes a fold bar with reveal links, and a
 * ChangeMarker row is drawn by the handler given to setHandler. Each paint and each setContent
 * rebuilds the click regions and hover actions. A display MouseDown filter consumes plain left
 * clicks on a click region, and mouse moves run hover actions.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractTextMarkerPainter {

  private static final com.miratra.q.core.prop.StringProperty fontNameProp;
  private static final com.miratra.q.core.prop.PropDescBase fontSizeProp;

  static {
    fontNameProp = new CommentFontNameProp();
    fontSizeProp = new ChangesCommentFontSizeProp();
  }

  final Expandable model;

  /**
   * Click targets with their tasks, rebuilt on every paint; actions below holds the hover targets
   * in the same form.
   */
  private final List<ChangeBatch<Rectangle, Runnable>> regions = new ArrayList<>();
  private final List<ChangeBatch<Rectangle, Runnable>> actions = new ArrayList<>();

  private final SpacedStyledText textView;
  private final ColorScheme2 colors;
  /**
   * Holds the font built once by applyFont; it is reused for every later marker row whatever that
   * row's height.
   */
  private final LazyRef fontCache;

  private ModelPainter handler;

  /**
   * Union of all range boxes placed in the last paint, including those hidden because of the
   * caret; null when there are none.
   */
  private @Nullable Rectangle dirtyRect;
  private @Nullable Object content;

  static int visibleCount(int start, int end) {
    return Math.min(2, end - start + 1);
  }

  /**
   * Widens the rect leftward by its own width: x 100, width 40 becomes x 60, width 80.
   */
  static Rectangle getLeftRect(Rectangle rect) {
    return new Rectangle(rect.x - rect.width, rect.y, 2 * rect.width, rect.height);
  }

  protected AbstractTextMarkerPainter(SpacedStyledText textView, ColorScheme2 colors, @NotNull Expandable model, @Nullable ChangeSet marks, LazyRef fontCache) {
    this.textView = textView;
    this.colors = colors;
    this.model = model;
    this.fontCache = fontCache;

    final VirtualMouseHandler handler = new MarkerMouseHandler(this);
    handler.attach(textView, marks);
    // A display filter sees the press before the widget does; after the mouse handler runs,
    // setting the type to SWT.None stops the text widget from acting on a click that hit a region.
    final Listener listener = event -> {
      if (event.widget != textView || event.button != 1 || (event.stateMask & SWT.MODIFIER_MASK) != 0)
        return;

      final Runnable r = findMarkerAt(event.x, event.y);
      if (r == null)
        return;

      handler.handleEvent(event);
      event.type = SWT.None;
    };
    textView.getDisplay().addFilter(SWT.MouseDown, listener);
    // The filter is on the display, so it is removed when the text widget is disposed.
    textView.addListener(SWT.Dispose, event -> event.display.removeFilter(SWT.MouseDown, listener));

    // Caret moves repaint the boxes, because paintMarker hides a box while the caret is in or
    // beside it.
    textView.addListener(ST.CaretMoved, event -> {
      final Rectangle rect = dirtyRect;
      if (rect != null)
        textView.redraw(rect.x, rect.y, rect.width, rect.height, false);
    });

    textView.addListener(SWT.MouseMove, event -> {
      final Runnable action = findActionAt(event.x, event.y);
      if (action != null)
        action.run();
    });
  }

  public void setHandler(@NotNull ModelPainter handler) {
    this.handler = handler;
  }

  public void paint(int start, int end, Rectangle clipRect, Event event) {
    regions.clear();
    actions.clear();
    dirtyRect = null;

    if (content == null) {
      return;
    }

    final int textOffset = textView.getLeftMargin();
    final int textX = clipRect.x + textOffset;

    final int folderX = clipRect.x + clipRect.width;

    final Point caret = textView.getLocationAtOffset(textView.getCaretOffset());
    // Caps the range at the content's last line: end 50 with 30 lines gives 29.
    final int total = Math.min(end, this.countLines(content) - 1);

    // First line after the last painted range, so lines already covered by a box are skipped.
    int rangeEnd = 0;
    for (int i = start; i <= total; i++) {
      final Object item = this.getItem(i, content);
      switch (item) {
        case null -> rangeEnd = paintRange(i, rangeEnd, start, clipRect, textX, folderX, event, caret);
        case HiddenLines fold -> paintFolded(fold, i, textX, folderX, event);
        // A ChangeMarker with no handler reaches the default branch and throws, so setHandler must
        // come before painting markers.
        case ChangeMarker marker when handler != null -> paintItem(marker, i, textX, folderX, event, handler);
        default -> throw new BootstrapException();
      }
    }
  }

  public void setContent(@Nullable Object content) {
    // The old regions belong to the old content, so they are dropped here as well.
    this.content = content;

    regions.clear();
    actions.clear();
    dirtyRect = null;
  }

  boolean hasMarkerAt(@NotNull Point position) {
    Cleanup.assertEdt();

    final Point point = textView.toControl(position);
    return findMarkerAt(point.x, point.y) != null;
  }

  boolean hasActionAt(@NotNull Point position) {
    Cleanup.assertEdt();

    final Point point = textView.toControl(position);
    return findActionAt(point.x, point.y) != null;
  }

  private int paintRange(int index, int rangeEnd, int start, Rectangle clipRect, int textX, int folderX, Event event, Point caret) {
    if (index < rangeEnd) {
      return rangeEnd;
    }
    final DecorationSpec span = this.getRange(index, content);
    if (span == null) {
      return rangeEnd;
    }
    final int viewY = clipRect.y;
    final int spanY = textView.getLinePixel(span.getStartLine());
    final int spanEndY = textView.getLinePixel(span.getEndLine());

    final int spanLine;
    final int spanLineY;

    // A range starting above the clip but still reaching it is pinned to the first painted line at
    // the clip top; one ending above the clip sits on its end line; otherwise it sits on its start
    // line.
    if (spanY < viewY) {
      if (spanEndY >= viewY) {
        spanLine = start;
        spanLineY = viewY;
      }
      else {
        spanLine = span.getEndLine();
        spanLineY = spanEndY;
      }
    }
    else {
      spanLine = span.getStartLine();
      spanLineY = spanY;
    }
    // Only the chosen line draws the box, and the lines up to lastLine are then skipped.
    if (index == spanLine) {
      paintMarker(spanLine, spanLineY, textX, folderX, event, span, caret);
      rangeEnd = span.lastLine + 1;
    }
    return rangeEnd;
  }

  @Nullable
  Runnable findMarkerAt(int x, int y) {
    for (ChangeBatch<Rectangle, Runnable> pair : regions) {
      Check.notNull(content);
      if (pair.first.contains(x, y)) {
        return pair.second;
      }
    }
    return null;
  }

  @Nullable
  private Runnable findActionAt(int x, int y) {
    for (ChangeBatch<Rectangle, Runnable> pair : actions) {
      if (pair.first.contains(x, y)) {
        return pair.second;
      }
    }
    return null;
  }

  private void paintFolded(HiddenLines folded, int line, int textX, int folderX, Event event) {
    final int curY = textView.getLinePixel(line);
    final int areaWidth = folderX - textX;
    final int cellH = textView.lineHeightAt(line, false);
    event.gc.setBackground(colors.getHiddenBackground());
    // The fold fills the whole row with the hidden background before the arrows and links are
    // drawn over it.
    event.gc.fillRectangle(textX, curY, areaWidth, cellH);

    int indent = 5 * ColorKeys.getScale(event.display);
    int gap = 10 * ColorKeys.getScale(event.display);
    paintArrow(textX, curY, cellH, true, true, colors, null, -1, -1, -1, indent, event.gc);

    int x = textX;
    String detail = folded.getCount() + " lines hidden";
    x = paintArrow(x, curY, cellH, false, true, colors, detail, folded.getFirstLine(), folded.getEndLine(), Math.max(folded.getFirstLine(), folded.getEndLine() - 1), indent, event.gc);
    String expand = "show";
    x += gap;
    int endTarget = Math.max(folded.getFirstLine(), folded.getEndLine() - 10);
    x = paintArrow(x, curY, cellH, false, true, colors, expand, endTarget, folded.getEndLine(), Math.max(folded.getFirstLine(), folded.getEndLine() - 1), indent, event.gc);
    x += indent;
    int startTarget = Math.min(folded.getFirstLine() + 10, folded.getEndLine());
    paintArrow(x, curY, cellH, true, false, colors, null, folded.getFirstLine(), startTarget, folded.getFirstLine(), indent, event.gc);
  }

  private int paintText(String text, int x, int y, org.eclipse.swt.graphics.GC gc) {
    gc.setBackground(colors.getHiddenBackground());
    gc.setForeground(colors.getHiddenForeground());
    gc.setFont(textView.getFont());
    gc.drawString(text, x, y);
    final int width = gc.stringExtent(text).x;
    return x + width;
  }


  private void paintItem(ChangeMarker block, int index, int textX, int folderX, Event event, ModelPainter handler) {
    // applyFont replaces the GC font, so the caller's font is put back in finally.
    final org.eclipse.swt.graphics.Font font = event.gc.getFont();
    try {
      final int ty = textView.getLinePixel(index);
      final int areaWidth = folderX - textX;
      final int cellH = textView.lineHeightAt(index, false);
      applyFont(cellH, event.gc);
      event.gc.setBackground(colors.getCommentBackground());
      event.gc.fillRectangle(textX, ty, areaWidth, cellH);
      final Point ex = event.gc.stringExtent(" ");
      // Centres the text on the row using the height of a space: a cell of 20 with a space of 14
      // starts 3 pixels down.
      final int y = ty + (cellH - ex.y) / 2;
      handler.paint(textX, y, areaWidth, block, event.gc);
      final Rectangle ar = new Rectangle(textX, ty, areaWidth, cellH);
      // The whole row becomes one click target that runs a KeyedTask for this block.
      regions.add(new ChangeBatch<>(ar, new KeyedTask(handler, block)));
    }
    finally {
      event.gc.setFont(font);
    }
  }


  private void paintMarker(int index, int elementY, int textX, int folderX, Event event, @NotNull DecorationSpec span, Point caret) {
    final int cellH = textView.lineHeightAt(index, false);
    final int offset = 6 * ColorKeys.getScale(event.display);

    final Point size = span.content.pointForLine(cellH);

    // The box is clamped to the room right of textX plus the offset and to two lines: a 300x60
    // size in 18-pixel rows gives a height of min(60, 36) = 36.
    final int viewW = Math.min(size.x, folderX - textX - offset - 1);
    final int viewH = Math.min(size.y, visibleCount(index, span.getEndLine()) * cellH);
    if (viewW <= 0 || viewH <= 0) {
      return;
    }

    // The box is right-aligned at folderX and skipped when that leaves it at or left of the text
    // start plus the offset.
    final int boxX = folderX - viewW;
    if (boxX <= textX + offset) {
      return;
    }

    final Rectangle panelRect = new Rectangle(boxX, elementY, viewW, viewH);
    dirtyRect = dirtyRect == null ? panelRect : dirtyRect.union(panelRect);
    final Rectangle leftRect = getLeftRect(panelRect);
    // A caret inside the box, or within one box width to its left, hides the box for this paint.
    if (leftRect.contains(caret)) {
      return;
    }

    final Color oldBg = event.gc.getBackground();
    final Color oldFg = event.gc.getForeground();
    final Rectangle oldClip = event.gc.getClipping();
    try {
      event.gc.setBackground(span.background != null ? span.background : textView.getBackground());
      event.gc.fillRectangle(boxX, elementY, viewW, viewH);
      event.gc.setForeground(span.border);
      // The border is drawn one pixel in so that it stays within the filled area.
      event.gc.drawRectangle(boxX, elementY, viewW - 1, viewH - 1);
      event.gc.setForeground(span.foreground);
      // The clipping keeps whatever the span content draws inside the box, and it is restored in
      // finally.
      event.gc.setClipping(boxX, elementY, viewW, viewH);
      span.content.pointForContext(event.gc);
      if (span.clickAction != null) {
        regions.add(new ChangeBatch<>(panelRect, span.clickAction));
      }
      if (span.hoverAction != null) {
        actions.add(new ChangeBatch<>(panelRect, span.hoverAction));
      }
    }
    finally {
      event.gc.setClipping(oldClip);
      event.gc.setBackground(oldBg);
      event.gc.setForeground(oldFg);
    }
  }

  private void applyFont(int height, org.eclipse.swt.graphics.GC gc) {
    org.eclipse.swt.graphics.Font font = (org.eclipse.swt.graphics.Font) fontCache.get();
    if (font != null) {
      gc.setFont(font);
      return;
    }

    // Without a cached font, it starts from the theme text font and, on Windows, uses Arial when
    // no name is configured.
    final FontData mainData = Cleanup.getTheme().getTextFont().getFontData()[0];
    String fontName = mainData.getName();
    int style = mainData.getStyle();
    int fontHeight = mainData.getHeight();

    String configuredName = fontNameProp.getValue();
    if (configuredName == null && Platform.isWindows()) {
      configuredName = "Arial";
    }
    if (configuredName != null) {
      final FontData[] matches = gc.getDevice().getFontList(configuredName, true);
      FontData named = null;
      FontData any = null;
      for (FontData data : matches) {
        // A match with normal style is preferred; otherwise the first match of any style is used.
        if (data.getStyle() == SWT.NORMAL && named == null) {
          named = data;
        }
        if (any == null) {
          any = data;
        }
      }
      if (named != null) {
        fontName = named.getName();
        fontHeight = named.getHeight();
        style = named.getStyle();
      }
      else if (any != null) {
        fontName = any.getName();
        fontHeight = any.getHeight();
        style = any.getStyle();
      }
    }

    final int preferredSize = fontSizeProp.getValue();
    // With no positive configured size, the font is sized to the line height: at height 18, size
    // 14 giving 17 grows to 15 giving 19, then drops to 14 and stops because a reduction has
    // happened.
    if (preferredSize <= 0) {
      // adjust the font size until its height fits the line height
      boolean reducedBefore = false;
      do {
        if (font != null) {
          font.dispose();
        }
        final FontData data = new FontData(fontName, fontHeight, style);
        font = new org.eclipse.swt.graphics.Font(gc.getDevice(), data);
        gc.setFont(font);
        final int newHeight = gc.getFontMetrics().getHeight();
        if (newHeight < height && !reducedBefore) {
          fontHeight++;
        }
        else if (newHeight > height && fontHeight > 0) {
          // A font more than twice too tall is halved when its size is above 10; otherwise it
          // shrinks by one.
          if (newHeight > height * 2 && fontHeight > 10) {
            fontHeight = fontHeight / 2;
          }
          else {
            fontHeight--;
          }
          reducedBefore = true;
        }
        else {
          break;
        }
      } while (true);
    }
    else {
      final FontData data = new FontData(fontName, preferredSize, style);
      font = new org.eclipse.swt.graphics.Font(gc.getDevice(), data);
      gc.setFont(font);
    }
    fontCache.set(font);
  }

  private int paintArrow(int x, int y, int lineH, boolean left2right, boolean right2left, ColorScheme2 colors, @Nullable String text, int startLine, int endLine, int targetLine, int gap, org.eclipse.swt.graphics.GC gc) {
    final int initX = x;
    final int dir = 1;
    // Arrows are lineH/2-1 pixels high and twice that wide: a 20-pixel line gives 9 by 18.
    final int arroySize = lineH / 2 - 1;
    final int arroyHeight = arroySize;
    gc.setBackground(colors.getHiddenForeground());
    final int backupLw = ColorKeys.enableAntialias(gc);
    // With right2left set, the triangle points up and sits near the top when left2right is also
    // set, otherwise in the lower half; without right2left it points down from the top.
    if (right2left) {
      final int arrowMidX = x + arroyHeight;
      final int arrowMidY = y + (left2right ? 1 : (1 + lineH) / 2) + arroySize;
      final int[] polygon = new int[]{x, arrowMidY, arrowMidX, arrowMidY - arroyHeight, arrowMidX + arroyHeight, arrowMidY};
      gc.fillPolygon(polygon);
    }
    else {
      final int arrowMidX = x + arroyHeight;
      final int arrowMidY = y + 1;
      final int[] polygon = new int[]{x, (arrowMidY), (arrowMidX), (arrowMidY + arroyHeight), x + arroyHeight * 2, (arrowMidY)};
      gc.fillPolygon(polygon);
    }
    ColorKeys.restoreAntialias(gc, backupLw);
    x += 2 * arroyHeight + gap;
    if (text != null) {
      x = paintText(text, x, y, gc);
    }
    final Rectangle arrowRect = new Rectangle(initX, y, x - initX, lineH);
    // A reveal region is added only when all three line arguments are non-negative; the return
    // value is the x after the arrow, gap and text.
    if (startLine >= 0 && endLine >= 0 && targetLine >= 0) {
      regions.add(new ChangeBatch<>(arrowRect, new RevealLinesTask(this, startLine, endLine, targetLine)));
    }
    return initX + arrowRect.width;
  }

  protected abstract int countLines(@NotNull Object content);

  protected abstract @Nullable Object getItem(int index, @NotNull Object content);

  protected abstract @Nullable DecorationSpec getRange(int index, @NotNull Object content);

}
