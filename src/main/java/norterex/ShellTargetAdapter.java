/*
 * A non-blocking ErrorReporter that forwards to its owner's reporter while the owner is alive.
 * After disposal, getShell yields null and register refuses, but unregister is still forwarded.
 */
package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

class ShellTargetAdapter implements ErrorReporter {
    final DisposableEdtTarget owner;

    ShellTargetAdapter(final DisposableEdtTarget owner) {
        this.owner = owner;
    }

    @Override
    public Shell getShell() {
        return owner.isDisposed() ? null : owner.target.getShell();
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean register(@NotNull final WindowHandle window) {
        return !owner.isDisposed() && owner.target.register(window);
    }

    @Override
    public void unregister(@NotNull final WindowHandle window) {
        // Forwarded even after disposal, so windows registered earlier can still be released.
        owner.target.unregister(window);
    }
}
