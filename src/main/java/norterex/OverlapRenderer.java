/*
 * Draws one row's overlap symbol onto an SWT GC. setup must run before each paint call, because it
 * stores the GC, the colors and the sizes that every drawing step reads. Each public paint method
 * composes the private primitives: a rounded outline spanning the whole symbol, filled node shapes
 * in the NodeWidth widths, horizontal bars drawn in the background color, and a filled box. The
 * focused colors come from ColorUtil.adjust.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;

final class OverlapRenderer {

  final OverlapPainter owner;
  private GC gc;
  private Color foreground;
  private Color focusedForeground;
  private Color background;
  private Color accent;
  private Color focusedAccent;
  private int nodeSize;
  private int laneWidth;
  private int diameter;
  private int radius;
  private int verticalOffset;
  private int lineWidth;

  OverlapRenderer(OverlapPainter owner) {
    this.owner = owner;
  }

  /**
   * ls is the height the symbol is centered in and ls2 the scale. The node is ten scales tall, and
   * the symbol is as wide as the painter's preferred width. Example: scale 2 and ls 30 give
   * nodeSize 20, radius 10, laneWidth 34 and verticalOffset 5.
   */
  public void setup(GC gc, Color fg, Color bg, Color baseBackground, int ls, boolean focus, int ls2) {
    this.gc = gc;
    foreground = fg;
    focusedForeground = focus ? ColorUtil.adjust(fg, 1.3f, 1.2f) : fg;
    background = bg;
    lineWidth = ls2;
    nodeSize = ls2 * 10;
    laneWidth = owner.getPreferredWidth();
    accent = baseBackground;
    focusedAccent = focus ? ColorUtil.adjust(baseBackground, 1.3f, 1.2f) : baseBackground;
    diameter = nodeSize;
    radius = diameter / 2;
    verticalOffset = (ls - nodeSize) / 2;
    gc.setLineWidth(ls2);
    gc.setForeground(foreground);
    gc.setBackground(background);
  }

  public void paintNarrow(int x, int y) {
    drawOutline(x, y, foreground);
    drawNodeShape(x + laneWidth / 2, y, NodeWidth.NARROW, background);
    drawNodeShape(x + laneWidth / 2, y, NodeWidth.NARROW, focusedForeground);
    drawBars(x + laneWidth / 2, radius, y, true);
  }

  public void paintWide(int x, int y) {
    drawOutline(x, y, foreground);
    drawNodeShape(x + laneWidth / 2, y, NodeWidth.WIDE, background);
    drawNodeShape(x + laneWidth / 2, y, NodeWidth.WIDE, focusedForeground);
    drawBars(x + laneWidth / 2, radius, y, true);
  }

  public void paintSubset(int x, int y) {
    drawOutline(x, y, foreground);
    drawRoundNode(x + radius, y, focusedForeground);
    drawBars(x + radius, radius, y, false);
    drawOutlineWide(x + radius, y, focusedForeground);
  }

  public void paintEqualset(int x, int y) {
    fillBox(x, y, focusedForeground);
    drawBars(x + laneWidth / 2, laneWidth, y, false);
    drawOutline(x, y, foreground);
  }

  public void paintNone(int x, int y) {
    drawOutline(x, y, foreground);
    drawOutlineWide(x + radius, y, focusedForeground);
  }

  public void paintShared(int x, int y) {
    drawOutline(x, y, foreground);
    drawNodeShape(x + laneWidth / 2, y, NodeWidth.WIDE, focusedForeground);
    drawBars(x + laneWidth / 2, radius, y, true);
  }

  /**
   * The diagonal slash is drawn twice, first four times as thick in the background color and then
   * at normal width in the status color, which leaves a border around it.
   */
  public void paintConflict(int x, int y) {
    drawOutline(x, y, foreground);
    drawNodeShape(x + laneWidth / 2, y, NodeWidth.WIDE, focusedForeground);
    gc.setForeground(background);
    gc.setLineWidth(lineWidth * 4);
    gc.drawLine(x, y + verticalOffset, x + laneWidth, y + verticalOffset + nodeSize);
    gc.setForeground(focusedForeground);
    gc.setLineWidth(lineWidth);
    gc.drawLine(x, y + verticalOffset, x + laneWidth, y + verticalOffset + nodeSize);
  }

  public void paintPending(int x, int y) {
    drawOutline(x, y, focusedForeground);
  }

  public void paintSkippedLimit(int x, int y) {
    drawRoundNode(x + laneWidth / 2, y, focusedForeground);
  }

  /**
   * A fixed selection puts the dot at the right end in the status color; otherwise it sits at the
   * left end in the accent color.
   */
  public void paintIdentity(int x, int y, boolean wasTagged) {
    drawOutline(x, y, accent);
    if (wasTagged) {
      drawRoundNode(x + laneWidth - radius, y, focusedForeground);
    } else {
      drawRoundNode(x + radius, y, focusedAccent);
    }
  }

  public void paintError(int x, int y) {
    fillBox(x, y, foreground);
  }

  /**
   * When requested, the edge lines span ls, split by floor and ceiling so that an odd ls keeps its
   * full width. The middle bars are a quarter of nodeSize apart and 2·ls wide: nodeSize 20 gives h
   * 5 and bars at offsets 5, 10 and 15. The foreground is reset to the status color afterwards.
   */
  private void drawBars(int x, int ls, int y, boolean ends) {
    gc.setForeground(background);
    if (ends) {
      gc.drawLine(x - Math.floorDiv(ls, 2), y + verticalOffset, x + Math.ceilDiv(ls, 2),
                  y + verticalOffset);
      gc.drawLine(x - Math.floorDiv(ls, 2), y + verticalOffset + nodeSize, x + Math.ceilDiv(ls, 2),
                  y + verticalOffset + nodeSize);
    }
    int bars = 4; // we will have (bars - 1) bars in the middle
    int h = nodeSize / bars;
    gc.setLineWidth(lineWidth);
    for (int i = y + verticalOffset + h; i <= y + verticalOffset + nodeSize - h; i += h) {
      gc.drawLine(x - ls, i, x + ls, i);
    }
    gc.setForeground(foreground);
  }

  private void drawOutline(int x, int y, Color color) {
    gc.setForeground(color);
    gc.drawRoundRectangle(x, y + verticalOffset, laneWidth, nodeSize, diameter, diameter);
  }

  private void fillBox(int x, int y, Color color) {
    gc.setForeground(color);
    gc.setBackground(color);
    gc.drawRoundRectangle(x, y + verticalOffset, laneWidth, nodeSize, diameter, diameter);
    // The fill is one pixel larger so that it reaches the right and bottom edges the outline
    // covers.
    gc.fillRoundRectangle(x, y + verticalOffset, laneWidth + 1, nodeSize + 1, diameter, diameter);
  }

  private void drawRoundNode(int x, int y, Color color) {
    drawNodeShape(x, y, NodeWidth.ROUND, color);
  }

  private void drawOutlineWide(int x, int y, Color color) {
    int width = diameter * 1;
    if (width % 2 == 0) {
      width += 1;
    }
    int height = diameter;
    int vstart = (diameter - height) / 2;
    int hstart = width / 2;
    gc.setForeground(color);
    gc.drawRoundRectangle(x - hstart, y + verticalOffset + vstart, width, height, width, height);
  }

  /**
   * The width is the diameter times the style factor, forced odd so the shape centers on x.
   * Example: diameter 20 gives a WIDE width of 13 and a NARROW width of 7, raised from 6.
   */
  private void drawNodeShape(int x, int y, NodeWidth style, Color color) {
    gc.setBackground(color);
    gc.setForeground(color);
    float factor = switch (style) {
      case NARROW -> 0.3f;
      case WIDE -> 0.65f;
      case ROUND -> 1f;
    };
    int width = (int) (diameter * factor);
    if (width % 2 == 0) {
      width += 1;
    }
    int hstart = width / 2;
    gc.drawRoundRectangle(x - hstart, y + verticalOffset, width, diameter, width, diameter);
    gc.fillRoundRectangle(x - hstart, y + verticalOffset, width + 1, diameter + 1, width + 1,
                          diameter + 1);
  }
}
