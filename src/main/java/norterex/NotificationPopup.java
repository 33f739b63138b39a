/*
 * Keeps one tool shell and reuses it while the owner's shell stays the same, creating a new one
 * otherwise. Each show sets the text, sizes and places the shell, then schedules a hide after
 * HIDE_DELAY_MS. A counter lets only the latest show's timer hide the popup. Once the owner is
 * disposed, the popup closes and ignores later shows.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A short message in a small popup over a control (a view's "No more changes."); it hides itself after a while or on close. */
final class NotificationPopup {
    private static final int HIDE_DELAY_MS = 2000;

    @Nullable
    private Shell shell;
    @Nullable
    private Label label;
    // set once the control the popup was shown over is gone
    private boolean disposed;
    private int shown;

    void show(@NotNull String text, @NotNull PopupPosition position, boolean error, @NotNull Control owner, @NotNull PopupAnchor anchor) {
        if (disposed || owner.isDisposed()) {
            return;
        }
        // The popup's shell must be a child of the owner's shell, so a popup shown over a control
        // in another window gets a new shell.
        if (shell == null || shell.isDisposed() || shell.getParent() != owner.getShell()) {
            close();
            shell = new Shell(owner.getShell(), SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
            shell.setLayout(new FillLayout());
            label = new Label(shell, SWT.NONE);
            owner.addListener(SWT.Dispose, e -> {
                disposed = true;
                close();
            });
        }
        label.setText(text);
        label.setForeground(error ? owner.getDisplay().getSystemColor(SWT.COLOR_RED) : null);

        final Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        final Point origin = owner.toDisplay(0, 0);
        final Point ownerSize = owner.getSize();
        // The width is capped at the owner's width, with at least 1 pixel: a 300-wide label over a
        // 200-wide control gets 200.
        final int width = Math.min(size.x, Math.max(ownerSize.x, 1));
        // DEFAULT centres horizontally: an owner at x=100 that is 200 wide, with a 120-wide popup,
        // gives x=100+40=140. Other anchors align to the owner's left edge.
        final int x = anchor == PopupAnchor.DEFAULT ? origin.x + (ownerSize.x - width) / 2 : origin.x;
        // The popup's middle sits at a quarter (TOP_HALF) or at three quarters of the owner's
        // height.
        final int centerY = origin.y + (position == PopupPosition.TOP_HALF ? ownerSize.y / 4 : ownerSize.y * 3 / 4);
        shell.setBounds(x, centerY - size.y / 2, width, size.y);
        shell.setVisible(true);

        // Every show bumps the counter, so an earlier timer sees a stale value and leaves a newer
        // message visible.
        final int current = ++shown;
        owner.getDisplay().timerExec(HIDE_DELAY_MS, () -> {
            if (current == shown && shell != null && !shell.isDisposed()) {
                shell.setVisible(false);
            }
        });
    }

    void close() {
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
        shell = null;
        label = null;
    }

    boolean isDisposed() {
        return disposed;
    }
}
