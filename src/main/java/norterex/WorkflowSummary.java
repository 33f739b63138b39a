package norterex;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** What identifies a workflow note: its notes ref, commit, workflow and task. */
record WorkflowSummary(@NotNull RelativePath ref, @NotNull CommitId commit, @NotNull String workflow, @NotNull UUID taskId) {
}
