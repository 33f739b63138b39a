/*
 * Paints an icon in one color made of two outlined rounded rectangles placed around the vertical
 * center of the given height. The upper one is inset by 2 pixels on each side, and the lower one
 * is flat and full width. The GC's antialias and foreground are changed while drawing and restored
 * afterwards.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

public final class RoundedRectPainter extends IconPainter {
  private final Color color;

  public RoundedRectPainter(@NotNull Color color, int lineWidth) {
    super(lineWidth);
    this.color = color;
  }

  @Override
  public void paint(int x, int y, int height, @NotNull GC gc) {
    int antialias = gc.getAntialias();
    Color foreground = gc.getForeground();

    // The finally block puts back the caller's antialias and foreground even if a draw call
    // throws.
    try {
      gc.setAntialias(1);
      gc.setForeground(this.color);
      // super.scale serves as the line width and also chooses the geometry: 2 gets the larger
      // shapes, and any other value the smaller.
      gc.setLineWidth(super.scale);
      // Example at the smaller size: y=10 and height=20 give centerY=20, so the upper rectangle
      // spans 14 to 21 and the flat one spans 21 to 24.
      int centerY = y + height / 2;
      // A taller rounded rectangle with a flat one underneath, sized for the line width.
      if (super.scale == 2) {
        gc.drawRoundRectangle(x + 2, centerY - 7, super.iconWidth - 4, 12, 4, 4);
        gc.drawRoundRectangle(x, centerY + 5, super.iconWidth, 4, 5, 5);
      } else {
        gc.drawRoundRectangle(x + 2, centerY - 6, super.iconWidth - 4, 7, 4, 4);
        gc.drawRoundRectangle(x, centerY + 1, super.iconWidth, 3, 3, 3);
      }
    } finally {
      gc.setAntialias(antialias);
      gc.setForeground(foreground);
    }

  }
}
