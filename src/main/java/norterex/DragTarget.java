package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The ref of a branch pane a drag hovers over, and the commit it points to, which hovering reveals. */
final class DragTarget {
    private final @NotNull ConversationRef repository;
    private final @NotNull BranchRef2 ref;
    private final @NotNull BranchStatus status;
    private final boolean current;
    private final @Nullable CommitId commitId;

    DragTarget(@NotNull ConversationRef repository, @NotNull BranchRef2 ref, @NotNull BranchStatus status, boolean current,
               @Nullable CommitId commitId) {
        this.repository = repository;
        this.ref = ref;
        this.status = status;
        this.current = current;
        this.commitId = commitId;
    }

    @NotNull ConversationRef getRepository() {
        return repository;
    }

    @NotNull BranchRef2 getRef() {
        return ref;
    }

    /** Whether the ref is the branch HEAD points to. */
    boolean isCurrent() {
        return current;
    }

    /** What hovering over the target passes on: its commit. */
    @Nullable CommitId getCommand() {
        return commitId;
    }
}
