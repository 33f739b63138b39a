package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A state that tells its listeners when it changed, for the conditions that depend on it. */
public abstract class StateModel {
    private final List<Runnable> listeners = new ArrayList<>();

    public final void addListener(@NotNull Runnable listener) {
        listeners.add(listener);
    }

    public final void removeListener(@NotNull Runnable listener) {
        listeners.remove(listener);
    }

    protected final void fireStateChanged() {
        for (Runnable listener : List.copyOf(listeners)) {
            listener.run();
        }
    }
}
