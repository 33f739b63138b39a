package norterex;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The workflows noted on commits. */
public final class WorkflowBatch {
    /** The batch of a log with no workflows. */
    public static final WorkflowBatch EMPTY = new WorkflowBatch();

    private WorkflowBatch() {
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
