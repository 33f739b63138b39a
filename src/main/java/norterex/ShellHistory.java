/*
 * Keeps a static most-recent-first list of shells and a flag for whether the application is
 * active, updated by activation calls and by a Deactivate filter on the display. onActivated moves
 * the shell to the front and tells the listeners which shell was active before, or null if the
 * application was inactive. Activating the front shell again while the application is active
 * notifies nobody.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The application's window shells, most recently activated first. */
public final class ShellHistory {
    private static final List<Shell> shells = new ArrayList<>();
    private static final List<ShellActivationListener> listeners = new ArrayList<>();
    private static boolean appActive;
    private static Display filterDisplay;

    private ShellHistory() {
    }

    public static void onActivated(@NotNull Shell shell) {
        Cleanup.assertEdt();
        installFilter(shell.getDisplay());
        // Taken before the list is reordered; while the application is inactive it is null even if
        // the same shell comes back, so listeners are still told.
        final Shell old = appActive && !shells.isEmpty() ? shells.getFirst() : null;
        shells.remove(shell);
        shells.addFirst(shell);
        appActive = true;
        if (old == shell) {
            return;
        }
        // A copy, so a listener may add listeners while being notified.
        for (ShellActivationListener listener : List.copyOf(listeners)) {
            listener.activated(old, shell);
        }
    }

    public static void onDisposed(@NotNull Shell shell) {
        shells.remove(shell);
    }

    @Nullable
    public static Shell getActiveShell() {
        // Off the UI thread Display.getCurrent is null, so the answer falls back to the front of
        // the history.
        final Display display = Display.getCurrent();
        final Shell active = display != null ? display.getActiveShell() : null;
        if (active != null) {
            return active;
        }
        return shells.isEmpty() ? null : shells.getFirst();
    }

    public static void addActivationListener(@NotNull ShellActivationListener listener) {
        Cleanup.assertEdt();
        listeners.add(listener);
    }

    // The application is inactive once no shell of it is active after a deactivation.
    private static void installFilter(@NotNull Display display) {
        // The filter is added once per display; a different display only replaces the remembered
        // one.
        if (filterDisplay == display) {
            return;
        }
        filterDisplay = display;
        // Checked after the event is handled, so a switch to another of the application's shells
        // leaves the flag set.
        display.addFilter(SWT.Deactivate, e -> display.asyncExec(() -> {
            if (!display.isDisposed() && display.getActiveShell() == null) {
                appActive = false;
            }
        }));
    }
}
