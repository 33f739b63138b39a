package norterex;

import org.jetbrains.annotations.NotNull;

/** A commit of the graph offered for squashing: squashable alone when it has one parent, together with the commit below it (its parent). */
public final class SquashableCommit {
    @NotNull
    private final ConversationRef repository;
    @NotNull
    private final Commit2 commit;

    public SquashableCommit(@NotNull ConversationRef repository, @NotNull Commit2 commit) {
        this.repository = repository;
        this.commit = commit;
    }

    @NotNull
    public ConversationRef getRepoRef() {
        return repository;
    }

    @NotNull
    public Commit2 getCommit() {
        return commit;
    }

    /** Whether the commit can be folded into another: no merge and no root commit (the squashed commit takes its parent). */
    public boolean isSquashable() {
        return commit.getParentCount() == 1;
    }

    /** Whether the next commit of the selection (newest first) is this one's parent, so the two can become one. */
    public boolean canSquashWith(@NotNull SquashableCommit next) {
        return commit.getParentCount() == 1 && commit.getParents().getFirst().equals(next.commit.getId());
    }
}
