/*
 * A narrow, custom-painted button that draws its label rotated by 90 degrees next to a small
 * filled triangle, and runs an Action2 on a completed left click. The constructor sizes it from
 * the label's text extent and routes mouse down, mouse up, paint and resize through one listener.
 * A click counts only when button 1 is pressed and released within 9 pixels of the press point and
 * inside the control. The tooltip follows the action's tooltip and keystroke changes.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

final class ChangesSideButton {
    private final Control button;
    private final String label;

    /**
     * Set on mouse down (null for buttons other than 1) and cleared when a release is rejected.
     */
    @Nullable private Point pressPoint;

    public ChangesSideButton(String label, final boolean rightSide, final Action2 action, Composite host) {
        this.label = label;
        button = new Composite(host, SWT.DOUBLE_BUFFERED);
        final Control button1 = button;
        ControlThemes.setSkinClass("changesSideButton", button1);
        // The size comes from the label alone, so changing the label text would not resize the
        // button.
        final Point size = measureSize();
        WidgetUtil.setPreferredSize(button1, size);

        final Listener listener = e -> {
            switch (e.type) {
                case SWT.MouseDown:
                    pressPoint = pointFor(e);
                    break;
                case SWT.MouseUp:
                    if (!isClickInside(e)) {
                        pressPoint = null;
                        return;
                    }
                    action.run();
                    break;
                case SWT.Paint:
                    paint(rightSide, label, e.gc);
                    break;
                case SWT.Resize:
                    // The whole control is redrawn because the label is centered on the current
                    // height.
                    button1.redraw();
                    break;
                default:
                    break;
            }
        };
        button1.addListener(SWT.MouseDown, listener);
        button1.addListener(SWT.MouseUp, listener);
        button1.addListener(SWT.Paint, listener);
        button1.addListener(SWT.Resize, listener);
        // The tooltip is refreshed only when the action reports a ToolTip or Keystroke change.
        action.addListener((EnabledListener) key -> {
            if (key.equals("ToolTip") || key.equals("Keystroke"))
                button1.setToolTipText(action.getToolTipText());
        });
    }

    public Control getButton() {
        return (button);
    }

    private @Nullable Point pointFor(Event e) {
        if (e.button != 1)
            return (null);
        return (new Point(e.x, e.y));
    }

    private boolean isClickInside(Event e) {
        if (pressPoint == null)
            return (false);
        if (e.button != 1)
            return (false);
        // A release more than 9 pixels from the press point is treated as a drag, not a click.
        if (IntUtils.distance(pressPoint.x, pressPoint.y, e.x, e.y) > 9)
            return (false);
        final Point size = button.getSize();
        if (!RangeCheck.inRange(0, e.x, size.x))
            return (false);
        if (!RangeCheck.inRange(0, e.y, size.y))
            return (false);
        return (true);
    }

    /**
     * The text is drawn vertically, so the width is the text height + 1, and the height is text
     * height + 4 + text width + 2, which leaves room for the triangle. An extent of 60x14 gives a
     * size of 15x80. The temporary GC is disposed even when measuring fails.
     */
    private Point measureSize() {
        final org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(button);
        final Point label1;
        try {
            gc.setAntialias(SWT.ON);
            gc.setFont(button.getFont());
            label1 = gc.stringExtent(label);
            int y = label1.y;
            int height = y + 4 + label1.x;
            return (new Point(y + 1, height + 2));
        } finally {
            gc.dispose();
        }
    }

    /**
     * A 1-pixel strip in the background color is filled on the outer column: x = width - 1 on the
     * right side, x = 0 on the left. The label is vertically centered using the same height
     * formula as measureSize.
     */
    private void paint(final boolean rightSide, final String label, final org.eclipse.swt.graphics.GC gc) {
        final org.eclipse.swt.graphics.GC unscaledGC = gc;
        final Point size = button.getSize();
        final int descent = unscaledGC.getFontMetrics().getDescent();
        final Point labelSize = unscaledGC.stringExtent(label);
        final int y = labelSize.y;
        final int height = y + 4 + labelSize.x;
        final int x;
        if (rightSide)
            x = size.x - 1;
        else
            x = 0;
        unscaledGC.setBackground(ThemeColors.backgroundOf(button));
        unscaledGC.fillRectangle(x, 0, 1, size.y);
        unscaledGC.setAntialias(SWT.ON);
        final Transform transform = new Transform(gc.getDevice());
        // The right side rotates by -90 degrees so the text reads upward, shifted down by the text
        // width. The left side rotates by 90 degrees, shifted right by the text height + 2.
        if (rightSide) {
            transform.translate(0, (size.y - height) / 2 + labelSize.x);
            transform.rotate(-90);
        } else {
            transform.translate(labelSize.y + 2, (size.y - height) / 2);
            transform.rotate(90);
        }
        unscaledGC.setTransform(transform);
        unscaledGC.drawString(label, 0, 0, true/*transparent*/);
        unscaledGC.setBackground(unscaledGC.getForeground());
        // In rotated coordinates, the triangle sits 4 pixels past the text end and is as wide as
        // the text is tall. For 60x14 text with descent 3, its points are (64,11), (78,11) and
        // (71,1).
        final int centerX = labelSize.x + 4 + y / 2;
        unscaledGC.fillPolygon(new int[]{
                centerX - y / 2, labelSize.y - descent,
                centerX + y / 2, labelSize.y - descent,
                centerX, 1});
        // The transform is reset and disposed so that later drawing on this GC is not rotated.
        unscaledGC.setTransform(null);
        transform.dispose();
    }
}
