/*
 * Redraws the shell of a page's error reporter and every control nested in it, then lays the shell
 * out again with cached sizes flushed throughout.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

/** Redraws the application's windows after the preferences changed, so they show the new settings. */
public final class WindowManager {
    public void refresh(@Nullable Page window) {
        Cleanup.assertEdt();
        final Shell shell = window != null ? window.getErrorReporter().getShell() : null;
        // A null page, a missing shell or a disposed shell leaves nothing to refresh.
        if (shell != null && !shell.isDisposed()) {
            redraw(shell);
            shell.layout(true, true);
        }
    }

    /**
     * Each control is redrawn before its children, so a composite's whole subtree is covered.
     */
    private static void redraw(Control control) {
        control.redraw();
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                redraw(child);
            }
        }
    }
}
