package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a state only once it has lasted a while: turned on, the callback gets the owner control after the delay if the
 * state is still on then; turned off, it gets null at once (if it was shown).
 */
final class Debouncer {
    @NotNull private final Control owner;
    private final long delayMillis;
    @NotNull private final Consumer<Control> callback;
    private boolean visible;
    private boolean shown;
    private int generation;

    Debouncer(@NotNull Control owner, long delayMillis, @NotNull Consumer<Control> callback) {
        this.owner = owner;
        this.delayMillis = delayMillis;
        this.callback = callback;
    }

    void setVisible(boolean visible) {
        Cleanup.assertEdt();
        if (this.visible == visible || owner.isDisposed()) {
            return;
        }
        this.visible = visible;
        final int current = ++generation;
        if (visible) {
            owner.getDisplay().timerExec((int) delayMillis, () -> {
                if (owner.isDisposed() || current != generation || shown) {
                    return;
                }
                shown = true;
                callback.accept(owner);
            });
        } else if (shown) {
            shown = false;
            callback.accept((Control) null);
        }
    }
}
