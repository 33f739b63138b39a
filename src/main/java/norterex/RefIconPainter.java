/*
 * Paints a ref icon into an SWT graphics context: a rounded rectangle in the fill colour, then,
 * when drawArrow is set, a filled and outlined diagonal arrow in the stroke colour, all vertically
 * centred in the row. The context's colours, antialias and line width are saved first and restored
 * in the finally block.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

final class RefIconPainter extends IconPainter {
  private final boolean drawArrow;
  private final Color fillColor;
  private final Color strokeColor;

  public RefIconPainter(boolean drawArrow, Color fillColor, Color strokeColor, int lineWidth) {
    super(lineWidth);
    this.drawArrow = drawArrow;
    this.fillColor = fillColor;
    this.strokeColor = strokeColor;
  }

  @Override
  public void paint(int x, int y, int height, @NotNull GC gc) {
    // Caps the box height at the icon height and keeps a pixel of row space above and below, so a
    // short row shrinks the box.
    int radius = Math.min(iconHeight, height - 2);
    Color foreground = gc.getForeground();
    Color background = gc.getBackground();
    int antialias = gc.getAntialias();
    int lineWidth = gc.getLineWidth();
    try {
      gc.setAntialias(SWT.ON);
      gc.setLineWidth(super.scale);

      // Boxes under 24 pixels tall get tighter corners.
      int arcRadius = radius < 24 ? 4 : 6;
      gc.setBackground(fillColor);
      gc.fillRoundRectangle(x, y + (height - radius) / 2, iconWidth + 1, radius + 1, arcRadius, arcRadius);

      gc.setBackground(strokeColor);
      gc.setForeground(strokeColor);

      int centerY = y + height / 2;

      if (drawArrow) {
        // Takes the smaller of a height-based and a width-based size; with scale 1, radius 20 and
        // iconWidth 16 this gives min(10 - 8 + 6, 16 - 5) = 8.
        int size = Math.min(radius / 2 - 8 * super.scale + 6, iconWidth - 5 * super.scale);

        int startX = x + 5 * super.scale - 2 - (super.scale - 1);
        int endX = startX + size - 1;
        int startY = centerY - size / 2 + (super.scale - 1) * 2;
        int endY = startY + size;
        int arrowWidth = 2 * super.scale;

        // The four points form a slanted band from lower left to upper right, thickened by
        // arrowWidth.
        gc.fillPolygon(new int[]{
            startX - arrowWidth, endY,
            startX + 1, endY + arrowWidth + 1,
            endX + arrowWidth + 1, startY + 1,
            endX, startY - arrowWidth
        });

        gc.drawPolygon(new int[]{
            startX - arrowWidth, endY,
            startX, endY + arrowWidth,
            endX + arrowWidth, startY,
            endX + arrowWidth, startY - arrowWidth,
            endX, startY - arrowWidth
        });
      }
    } finally {
      // Runs even if a draw call throws, so the caller's context keeps its own settings.
      gc.setLineWidth(lineWidth);
      gc.setAntialias(antialias);
      gc.setForeground(foreground);
      gc.setBackground(background);
    }
  }
}
