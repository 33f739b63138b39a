/*
 * Holds one edge's SWT Path together with its drawing style and paints them in a single pass. The
 * EdgeStyle setters record the color, the dimmed (dashed) flag, the highlight, the overlay and a
 * lane value that getDepth reads back. The path itself is filled in through getPath and
 * addArrowPolygon. paint applies these settings to the shared GC, draws the path and any arrow
 * heads, and then puts back the GC's colors, width, dash and cap. The Path is a native resource
 * held until dispose is called.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Path;
import org.jetbrains.annotations.NotNull;

final class PathCanvas implements EdgeStyle {
  private final Path path;
  @NotNull
  private final TransformState colorScheme;
  private final org.eclipse.swt.graphics.GC gc;
  private List arrowPolygons;
  private CommitList color;
  private boolean thick;
  private GraphOverlay hoverState;
  private boolean dashed;
  private int lineType;

  public PathCanvas(@NotNull org.eclipse.swt.graphics.GC gc, @NotNull TransformState colorScheme) {
    this.gc = gc;
    // Black until a setter replaces it, so an unstyled canvas paints in black.
    this.color = CommitList.of(gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
    this.path = new Path(gc.getDevice());
    this.colorScheme = colorScheme;
    this.hoverState = GraphOverlay.NONE;
  }

  @Override
  public void setColor(Color newColor) {
    this.color = CommitList.of(newColor);
  }

  @Override
  public void setStyle(CommitList color) {
    this.color = color;
  }

  @Override
  public void setDimmed(boolean dashed) {
    this.dashed = dashed;
  }

  @Override
  public int getDepth() {
    return this.lineType;
  }

  @Override
  public void setLane(int lineType) {
    this.lineType = lineType;
  }

  @Override
  public void setHighlighted(boolean thick) {
    this.thick = thick;
  }

  @Override
  public void setOverlay(GraphOverlay hoverState) {
    this.hoverState = hoverState;
  }

  public Path getPath() {
    return this.path;
  }

  public void paint(boolean hovering) {
    // GC attributes are captured first so the finally block can restore them even if drawing
    // fails.
    Color background = this.gc.getBackground();
    Color foreground = this.gc.getForeground();
    int lineWidth = this.gc.getLineWidth();
    int[] lineDash = this.gc.getLineDash();
    int lineCap = this.gc.getLineCap();
    try {
      // The overlay affects only the stroke color: HOVER_ON_REF selects the hover variant of the
      // color.
      this.gc.setForeground(CommitList.toColor(this.color, this.hoverState == GraphOverlay.HOVER_ON_REF));
      TransformToken token;
      // Highlighted edges are 4 pixels wide while hovering and 3 otherwise, and normal edges are
      // 2; only the 3-pixel case applies a half-pixel shift, and its token is handed back to
      // restoreTransform afterwards.
      if (thick && hovering) {
        this.gc.setLineWidth(4);
        token = null;
      } else if (thick) {
        this.gc.setLineWidth(3);
        token = this.colorScheme.applyHalfPixelShift(this.gc);
      } else {
        this.gc.setLineWidth(2);
        token = null;
      }
      // Dimmed edges use 2-on, 2-off dashes; null clears the pattern to a solid line.
      this.gc.setLineDash(this.dashed ? new int[]{2, 2} : null);
      this.gc.drawPath(this.path);
      if (this.arrowPolygons != null) {
        // Arrow heads are outlined and filled with the base color from getColor, and drawn solid
        // whatever the dash setting.
        this.gc.setBackground(this.color.getColor());
        this.gc.setLineDash(null);
        this.gc.setLineCap(3);
        for (int[] polygon : (List<int[]>) this.arrowPolygons) {
          this.gc.drawPolygon(polygon);
          this.gc.fillPolygon(polygon);
        }
      }
      this.colorScheme.restoreTransform(this.gc, token);
    } finally {
      this.gc.setForeground(foreground);
      this.gc.setBackground(background);
      this.gc.setLineWidth(lineWidth);
      this.gc.setLineDash(lineDash);
      this.gc.setLineCap(lineCap);
    }
  }

  public void addArrowPolygon(int x1, int y1, int x2, int y2, int x3, int y3) {
    // Created lazily, so edges without arrows allocate no list.
    if (this.arrowPolygons == null) this.arrowPolygons = new ArrayList<>(1);
    this.arrowPolygons.add(new int[]{x1, y1, x2, y2, x3, y3});
  }

  /**
   * Frees the native path; the canvas must not be painted after this.
   */
  public void dispose() {
    this.path.dispose();
  }

}
