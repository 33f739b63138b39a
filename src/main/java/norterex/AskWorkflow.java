package norterex;

import org.jetbrains.annotations.NotNull;

/** A commit asked about in the background with the workflow its Ask AI note is written by. */
final class AskWorkflow {
    @NotNull
    private final AskCommit commit;
    @NotNull
    private final NotesWorkflowHandle handle;

    AskWorkflow(@NotNull AskCommit commit, @NotNull NotesWorkflowHandle handle) {
        this.commit = commit;
        this.handle = handle;
    }

    @NotNull
    AskCommit getCommit() {
        return commit;
    }

    @NotNull
    NotesWorkflowHandle getHandle() {
        return handle;
    }
}
