package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a finished repository task tells the user (e.g. "Pulled branch main"): shown over the task's window once the
 * task is done. The kind is the task's result category as the task names it (3: remote operations).
 */
public final class ExecuteResult implements EdtTask {
    @NotNull
    private final String message;
    private final int kind;

    public ExecuteResult(@NotNull String message, int kind) {
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void runInEdt(@NotNull ErrorReporter target) {
        ErrorDialogs.showMessage("stdTaskResult" + kind, ProductInfo.getAppName(), message, null, false, target);
    }

    @Override
    public String toString() {
        return message;
    }
}
