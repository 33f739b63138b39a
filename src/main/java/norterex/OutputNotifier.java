/*
 * Keeps one tool shell for the owner's window, made again when the owner's shell differs, and
 * reuses its label for each message. Each show puts the popup centered over the owner at a quarter
 * or three quarters of its height and arms a hide timer that only the latest show's timer may act
 * on.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A small popup over a control with the last line a running command printed and how far it has got. */
final class OutputNotifier {
    /**
     * Each show restarts this 3-second countdown, so the popup stays up while output keeps
     * arriving faster than that.
     */
    private static final int HIDE_DELAY_MS = 3000;

    @Nullable
    private Shell shell;
    @Nullable
    private Label label;
    // the popup shown last; a hide timer of an earlier one leaves it
    private int shown;

    void showOutput(@NotNull String output, int percentComplete, @NotNull PopupPosition position, @NotNull Control owner) {
        show(output, percentComplete, false, position, owner);
    }

    void showError(@NotNull String output, int percentComplete, @NotNull PopupPosition position, @NotNull Control owner) {
        show(output, percentComplete, true, position, owner);
    }

    private void show(@NotNull String output, int percentComplete, boolean error, @NotNull PopupPosition position,
                      @NotNull Control owner) {
        if (owner.isDisposed()) {
            return;
        }
        // A popup made for another window is disposed and replaced, because a shell cannot change
        // its parent.
        if (shell == null || shell.isDisposed() || shell.getParent() != owner.getShell()) {
            if (shell != null && !shell.isDisposed()) {
                shell.dispose();
            }
            // NO_FOCUS keeps the popup from taking focus away from the owner while output streams
            // in.
            shell = new Shell(owner.getShell(), SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
            shell.setLayout(new FillLayout());
            label = new Label(shell, SWT.NONE);
        }
        // Only the last line is shown: "a\nb\n" strips to "a\nb" and shows "b".
        String text = output.strip();
        int lineStart = text.lastIndexOf('\n');
        text = lineStart >= 0 ? text.substring(lineStart + 1) : text;
        // A percentage outside 0 to 100, such as -1, adds no suffix.
        if (percentComplete >= 0 && percentComplete <= 100) {
            text += "  (" + percentComplete + "%)";
        }
        label.setText(text);
        label.setForeground(error ? owner.getDisplay().getSystemColor(SWT.COLOR_RED) : null);

        Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        Point origin = owner.toDisplay(0, 0);
        Point ownerSize = owner.getSize();
        Rectangle area = new Rectangle(origin.x, origin.y, ownerSize.x, ownerSize.y);
        // The width is clipped to the owner's width; the height stays the popup's preferred
        // height.
        int width = Math.min(size.x, area.width);
        // For an owner 400 high at y 100, TOP_HALF centers the popup at 200 and the other position
        // at 400.
        int centerY = area.y + (position == PopupPosition.TOP_HALF ? area.height / 4 : area.height * 3 / 4);
        shell.setBounds(area.x + (area.width - width) / 2, centerY - size.y / 2, width, size.y);
        shell.setVisible(true);

        // The timer keeps this show's number; a later show raises the counter, so this timer then
        // leaves the popup visible.
        int current = ++shown;
        owner.getDisplay().timerExec(HIDE_DELAY_MS, () -> {
            if (current == shown && shell != null && !shell.isDisposed()) {
                shell.setVisible(false);
            }
        });
    }
}
