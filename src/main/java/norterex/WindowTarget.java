/*
 * EDT target for a WindowHandle; it reports to the window's own ErrorReporter and counts as
 * disposed once the window is disposed or no longer open.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public final class WindowTarget extends DisposableEdtTarget {
    private final WindowHandle window;

    public WindowTarget(@NotNull final WindowHandle window) {
        super(window.getErrorReporter());
        this.window = window;
    }

    @Override
    public boolean isDisposed() {
        return window.isDisposed() || !window.isOpen();
    }
}
