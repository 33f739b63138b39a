/*
 * Records, for each workflow type, the task ids of workflows reported started, and drops an id
 * when its workflow is reported updated or its notes are removed. Lookups return copies, and every
 * method but the empty onRepositoryChanged synchronizes on the instance.
 */
package norterex;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The workflows of one work tree that were started and not looked at since, by workflow type. */
final class WorkflowIds implements WorkflowListener {
    /**
     * Linked map and sets keep first-insertion order, so getAllWorkflowIds lists ids by when their
     * type and id were first started.
     */
    private final @NotNull Map<String, Set<String>> idsByWorkflow = new LinkedHashMap<>();

    @Override
    public synchronized void onWorkflowStarted(@NotNull NotesWorkflowHandle handle) {
        idsByWorkflow.computeIfAbsent(handle.getWorkflow(), workflow -> new LinkedHashSet<>()).add(handle.getTaskId().toString());
    }

    @Override
    public synchronized void onWorkflowUpdated(@NotNull NotesWorkflowHandle handle) {
        Set<String> ids = idsByWorkflow.get(handle.getWorkflow());
        // An update for a type that never started is ignored.
        if (ids != null) {
            ids.remove(handle.getTaskId().toString());
        }
    }

    @Override
    public void onRepositoryChanged(@NotNull RelativePath ref) {
    }

    @Override
    public synchronized void removeNotes(@NotNull String workflowId) {
        // The id is removed from every type's set, whichever holds it.
        idsByWorkflow.values().forEach(ids -> ids.remove(workflowId));
    }

    @Override
    public synchronized @NotNull Set<String> findWorkflowIds(@NotNull String workflow) {
        // An unknown type gives an empty set.
        return Set.copyOf(idsByWorkflow.getOrDefault(workflow, Set.of()));
    }

    @Override
    public synchronized @NotNull Set<String> getAllWorkflowIds() {
        Set<String> all = new LinkedHashSet<>();
        idsByWorkflow.values().forEach(all::addAll);
        return all;
    }
}
