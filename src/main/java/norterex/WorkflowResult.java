package norterex;

import org.jetbrains.annotations.Nullable;

/** How a workflow step ended, and what is left to do on the UI thread afterwards. */
public record WorkflowResult(boolean success, @Nullable EdtTask task) {
    public boolean isSuccess() {
        return success;
    }

    public @Nullable EdtTask toTaskResult() {
        return task;
    }
}
