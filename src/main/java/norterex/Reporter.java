package norterex;

import org.jetbrains.annotations.NotNull;

/** Where a running task reports what it couldn't do (the task's output), and where its git commands write. */
final class Reporter {
    @NotNull
    private final ExecutionScope scope;

    Reporter(@NotNull ExecutionScope scope) {
        this.scope = scope;
    }

    void report(@NotNull String problem) {
        scope.getOutput().writeStderr(problem);
    }

    /** The output the task's git commands write to. */
    @NotNull
    CommandOutput getMonitor() {
        return scope.getOutput();
    }
}
