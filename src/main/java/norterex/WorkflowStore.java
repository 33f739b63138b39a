/*
 * Loads the backend's handles into a set once at construction, then saves the whole set back to
 * the backend after each add or remove that changes it.
 */
package norterex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The note workflows this program has started and not yet seen end; its backend keeps them across restarts. */
public final class WorkflowStore {
    private final @NotNull WorkflowStoreBackend backend;
    private final @NotNull Set<NotesWorkflowHandle> entries;

    public WorkflowStore(@NotNull WorkflowStoreBackend backend) {
        this.backend = backend;
        this.entries = new LinkedHashSet<>(backend.load());
    }

    public synchronized void add(@NotNull NotesWorkflowHandle handle) {
        // A handle already present leaves the set as it is and causes no save.
        if (entries.add(handle)) {
            backend.save(List.copyOf(entries));
        }
    }

    public synchronized void remove(@NotNull NotesWorkflowHandle handle) {
        if (entries.remove(handle)) {
            backend.save(List.copyOf(entries));
        }
    }

    /**
     * A snapshot, so later adds and removes do not show in it.
     */
    public synchronized @NotNull List<NotesWorkflowHandle> getEntries() {
        return List.copyOf(entries);
    }
}
