package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The workflows noted on commits. */
public final class WorkflowBatch {
    /** The batch of a log with no workflows. */
    public static final WorkflowBatch EMPTY = new WorkflowBatch(Map.of(), List.of());

    private final @NotNull Map<String, WorkflowHandler> handlers;
    private final @NotNull List<WorkflowEntry> found;

    private WorkflowBatch(@NotNull Map<String, WorkflowHandler> handlers, @NotNull List<WorkflowEntry> found) {
        this.handlers = handlers;
        this.found = found;
    }

    /** The batch of the given notes, handling their workflows with the registered handlers. */
    public static @NotNull WorkflowBatch of(@NotNull Iterable<WorkflowScope> notes, @NotNull Collection<WorkflowHandler> handlers,
                                            @NotNull List<NotesWorkflowHandle> entries, @NotNull Set workflowIds) {
        Map<String, WorkflowHandler> byName = new LinkedHashMap<>();
        for (WorkflowHandler handler : handlers) {
            byName.put(handler.getName(), handler);
        }
        List<WorkflowEntry> found = new ArrayList<>();
        for (WorkflowScope note : notes) {
            WorkflowEntry entry = find(note);
            if (entry != null && byName.containsKey(entry.getName())) {
                found.add(entry);
            }
        }
        return new WorkflowBatch(byName, found);
    }

    /** Whether none of the batch's notes has a workflow of a registered kind. */
    public boolean isEmpty() {
        return found.isEmpty();
    }

    /** The workflows of the batch's notes, in note order. */
    public @NotNull List<WorkflowEntry> getEntries() {
        return List.copyOf(found);
    }

    /** Whether one of the batch's workflows is the note's. */
    public boolean contains(@NotNull WorkflowScope note) {
        for (WorkflowEntry entry : found) {
            if (entry.getScope() == note) {
                return true;
            }
        }
        return false;
    }

    /** The workflow of a note, if a handler of its kind is registered. */
    public @Nullable WorkflowEntry entryFor(@NotNull WorkflowScope note) {
        WorkflowEntry entry = find(note);
        return entry != null && handlers.containsKey(entry.getName()) ? entry : null;
    }

    /** Releases what the workflow of a note holds (for an Agent run: its conversation), before the note goes. */
    public @NotNull WorkflowResult cleanUp(@NotNull WorkflowScope note) throws IOException {
        WorkflowEntry entry = Check.notNull(entryFor(note));
        WorkflowHandler handler = handlers.get(entry.getName());
        Object payload = handler.handle(entry);
        return handler.defaultResult(new WorkflowEntry(entry.getScope(), entry.getName(), entry.toSnapshot().getTaskId(), entry.getState(),
                                                       !entry.isOneShot(), entry.getAttempt(), payload));
    }

    /** The workflow a note describes, or null if the note describes none. */
    public static @Nullable WorkflowEntry find(@NotNull WorkflowScope note) {
        WorkflowAttributes attributes = note.getAttributes();
        String workflow = attributes.get("workflow-type");
        String taskId = attributes.get("workflow-task-id");
        String status = attributes.get("workflow-status");
        String version = attributes.get("workflow-version");
        if (workflow == null || taskId == null || status == null || version == null) {
            return null;
        }
        WorkflowState state = switch (status) {
            case "scheduled" -> WorkflowState.ACTIVE;
            case "completed" -> WorkflowState.COMPLETED;
            case "failed" -> WorkflowState.FAILED;
            default -> null;
        };
        try {
            UUID id = UuidHex.fromHex(taskId);
            int attempt = Integer.parseInt(version);
            return state != null ? new WorkflowEntry(note, workflow, id, state, false, attempt, null) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
