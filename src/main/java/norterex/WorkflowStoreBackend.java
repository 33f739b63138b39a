/*
 * Declares how a WorkflowStore loads its handles once and saves the full list after each change;
 * EMPTY loads an empty list and discards every save.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Where a {@link WorkflowStore} keeps its workflows. */
public interface WorkflowStoreBackend {
    /** Keeps nothing. */
    WorkflowStoreBackend EMPTY = new WorkflowStoreBackend() {
        @Override
        public @NotNull List<NotesWorkflowHandle> load() {
            return List.of();
        }

        @Override
        public void save(@NotNull List<NotesWorkflowHandle> handles) {
        }
    };

    @NotNull List<NotesWorkflowHandle> load();

    void save(@NotNull List<NotesWorkflowHandle> handles);
}
