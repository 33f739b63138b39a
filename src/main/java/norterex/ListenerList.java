package norterex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/** Listeners of a source, told in the order they were added each time the source fires. */
public final class ListenerList {
    /** A listener kept in a {@link ListenerList}. */
    public interface Listener {
        void changed(@NotNull Object source);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void add(@NotNull Listener listener) {
        listeners.add(listener);
    }

    public void remove(@NotNull Listener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(@NotNull Object source) {
        for (Listener listener : listeners) {
            listener.changed(source);
        }
    }

    public void fire(@NotNull Object source) {
        notifyListeners(source);
    }
}
