/*
 * Draws a framed rectangle crossed by three horizontal lines, with a status badge in its
 * lower-right corner. The badge is a dark green dot for UNREAD_SUCCESS, a red circle with a white
 * cross for STALE or FAILED, or a rotating arc for ACTIVE. Every size is computed once in the
 * constructor from the requested size and line width. paint saves the GC's line width, alpha,
 * colors and antialias setting and restores them in a finally block, so the caller gets the GC
 * back unchanged.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

final class StateIcon implements Brush {
  StateIcon(@NotNull IconState state, final int size, final int lineWidth, @NotNull Color color) {
    state_ = state;
    color_ = color;
    // With a line width of 2 or more, the icon scales from the line width alone. For example,
    // lineWidth 2 gives width 18, height 30, circle max(12,15)=15 and total width 18+max(6,7)=25.
    // Below a line width of 2, the sizes derive from size instead: size 18 with lineWidth 1 gives
    // width 18/3*2-4=8, height 14, circle max(6,7)=7 and total width 8+max(3,3)=11.
    width_ = lineWidth >= 2 ? 9 * lineWidth : (size / 3 * 2) - 4 * lineWidth;
    height_ = lineWidth >= 2 ? 15 * lineWidth : size - 4 * lineWidth;
    circleSize_ = Math.max(6 * lineWidth, height_ / 2);
    totalWidth_ = width_ + Math.max(3 * lineWidth, circleSize_ / 2);
    lineWidth_ = lineWidth;
  }

  @Override
  public void paint(final int x, final int y, final int itemHeight, @NotNull final GC gc) {
    // Centers the icon vertically in the row, with the +1 rounding the half-difference up. For
    // example, a row height of 20 and an icon height of 14 give top y+3.
    final int top = y + (itemHeight - height_ + 1) / 2;
    final int oldLineWidth = gc.getLineWidth();
    final int oldAlpha = gc.getAlpha();
    final Color oldBackground = gc.getBackground();
    final Color oldForeground = gc.getForeground();
    final int oldAntiAliasing = ColorKeys.enableAntialias(gc);
    try {
      gc.setLineWidth(lineWidth_);
      gc.setForeground(color_);
      drawFrame(x, top, gc);
      // Places the badge so its right edge meets totalWidth_ and its bottom meets the icon bottom.
      // The saved background and alpha are passed on so the badge can clear a ring in the row
      // color and the spinner can scale its opacity.
      drawState(x + totalWidth_ - circleSize_, top + height_ - circleSize_, gc, oldBackground, oldAlpha);
    } finally {
      ColorKeys.restoreAntialias(gc, oldAntiAliasing);
      gc.setAlpha(oldAlpha);
      gc.setForeground(oldForeground);
      gc.setBackground(oldBackground);
      gc.setLineWidth(oldLineWidth);
    }
  }

  @Override
  public int getWidth() {
    return totalWidth_;
  }

  @Override
  public int getHeight() {
    return height_;
  }

  private void drawFrame(final int left, final int top, @NotNull final GC gc) {
    gc.drawRectangle(left + lineWidth_, top, width_, height_ - lineWidth_ - 1);

    final int space = height_ / 4;
    final int startX = left + 3 * lineWidth_;
    final int endX = left + width_ - 1;

    // Draws three lines at quarter heights, each ending at a different x: one line width short,
    // full length, then two line widths short. With height 14 the spacing is 3, so the lines fall
    // at top+3, +6 and +9.
    for (int i = 0; i < 3; ++i) {
      int endXShifted;
      switch (i) {
        case 0: endXShifted = endX - lineWidth_; break;
        case 1: endXShifted = endX; break;
        case 2: endXShifted = endX - 2 * lineWidth_; break;
        default: throw new IllegalArgumentException();
      }
      final int y = top + space * (i + 1);
      gc.drawLine(startX, y, endXShifted, y);
    }
  }

  private void drawState(final int x, final int y, @NotNull final GC gc, @NotNull final Color itemBackground, final int alpha) {
    switch (state_) {
      case ACTIVE:         drawSpinner(x, y, gc, itemBackground, alpha); break;
      case STALE: case FAILED: drawError(x, y, gc, itemBackground); break;
      case UNREAD_SUCCESS: drawSuccess(x, y, gc, itemBackground); break;
      // NONE draws no badge.
      default:             break;
    }
  }

  private void drawSuccess(final int x, final int y, @NotNull final GC gc, @NotNull final Color itemBackground) {
    final var device = gc.getDevice();

    fillBackground(x, y, gc, itemBackground);
    gc.setBackground(device.getSystemColor(SWT.COLOR_DARK_GREEN));
    gc.fillOval(x, y, circleSize_, circleSize_);
  }

  private void drawError(int x, int y, @NotNull GC gc, @NotNull Color itemBackground) {
    final var device = gc.getDevice();

    fillBackground(x, y, gc, itemBackground);
    gc.setBackground(device.getSystemColor(SWT.COLOR_RED));
    gc.fillOval(x, y, circleSize_, circleSize_);
    final int oldLineWidth = gc.getLineWidth();
    try {
      gc.setForeground(device.getSystemColor(SWT.COLOR_WHITE));
      gc.setLineWidth(Math.max(1, lineWidth_));
      // Insets the cross by a quarter of the circle, but by at least one line width. A circle of 7
      // with lineWidth 1 gives an inset of 1.
      final int border = Math.max(lineWidth_, circleSize_ / 4);
      gc.drawLine(x + border, y + border, x + circleSize_ - border - 1, y + circleSize_ - border - 1);
      gc.drawLine(x + border, y + circleSize_ - border - 1, x + circleSize_ - border - 1, y + border);
    } finally {
      gc.setLineWidth(oldLineWidth);
    }
  }

  private void drawSpinner(int x, int y, @NotNull GC gc, @NotNull Color itemBackground, int alpha) {
    fillBackground(x, y, gc, itemBackground);
    final int lw = Math.max(1, lineWidth_);
    final int circleWidth = circleSize_ - 2 * lw - 1;
    x += lw;
    y += lw;
    final int oldLineWidth = gc.getLineWidth();
    try {
      gc.setForeground(color_);
      gc.setLineWidth(Math.max(1, lineWidth_));
      // Draws the full track faintly, at a third of the current alpha but never below 70; alpha
      // 255 gives 85. The 120-degree arc is then drawn at full alpha.
      gc.setAlpha(Math.max(70, alpha / 3));
      gc.drawOval(x, y, circleWidth, circleWidth);
      gc.setAlpha(alpha);
      // Starts at 90 degrees and steps 30 degrees clockwise per phase.
      gc.drawArc(x, y, circleWidth, circleWidth, 90 - currentSpinnerPhase() * 360 / 12, 120);
    } finally {
      gc.setLineWidth(oldLineWidth);
    }
  }

  /**
   * Paints a ring in the row background that extends one line width (at least 1) beyond the badge,
   * separating the badge from the frame lines beneath it.
   */
  private void fillBackground(final int x, final int y, @NotNull final GC gc, @NotNull final Color itemBackground) {
    final int border = Math.max(1, lineWidth_);
    gc.setBackground(itemBackground);
    gc.fillOval(x - border, y - border, circleSize_ + 2 * border, circleSize_ + 2 * border);
  }

  private static int currentSpinnerPhase() {
    // Advances the phase every 100 ms and wraps after 12 steps, so one full turn takes 1.2
    // seconds. This lines up with the 100 ms interval of the factory's IconAnimation.
    return (int)((System.currentTimeMillis() / 100) % 12);
  }

  @NotNull private final IconState state_;
  @NotNull private final Color color_;

  private final int width_;
  private final int height_;
  private final int totalWidth_;
  private final int circleSize_;
  private final int lineWidth_;
}
