package norterex;

import org.jetbrains.annotations.NotNull;

/** What a running task writes its git command output to. */
public interface TaskContext {
    @NotNull CommandOutput getWorkflowLog();
}
