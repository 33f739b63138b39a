/*
 * Keeps listeners and tells each, in the order added, that a column's marks changed.
 */
package norterex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/** The listeners of a blame annotation column's marked rows. */
final class MarkChangeListeners {
    /**
     * Copy-on-write: a listener added while fire runs is first called by the next fire.
     */
    private final List<MarkChangeListener> listeners = new CopyOnWriteArrayList<>();

    void add(@NotNull MarkChangeListener listener) {
        listeners.add(listener);
    }

    void fire(@NotNull SelectableRowList list) {
        listeners.forEach(listener -> listener.marksChanged(list));
    }
}
