/*
 * Walks a repository's commits through a shared walk state. markStart reads a commit once and
 * queues it, and next takes the head of the queue and marks its parents, so ancestors join the
 * queue as the walk goes on. The guard runs before every step.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit walk of a repository that checks the repository's access guard.
 */
final class GuardedCommitWalker implements CommitWalker {
    @NotNull private final ObjectWalkState state;
    @NotNull private final Repository6 repository;
    @NotNull private final AccessGuard guard;

    GuardedCommitWalker(@NotNull ObjectWalkState state, @NotNull Repository6 repository, @NotNull AccessGuard guard) {
        this.state = state;
        this.repository = repository;
        this.guard = guard;
    }

    @Override
    public void markStart(@NotNull CommitId id) throws MissingObjectException {
        guard.run();
        // The seen set refuses an id already marked, so a commit reached through several children
        // is read and queued once.
        if (state.seen.add(id)) {
            state.queue.add(repository.readTree(id));
        }
    }

    @Nullable
    @Override
    public Commit2 next() throws MissingObjectException {
        guard.run();
        Commit2 commit = state.queue.poll();
        // A null from the queue ends the walk, and no parents are marked.
        if (commit != null) {
            for (CommitId parent : commit.getParents()) {
                markStart(parent);
            }
        }
        return commit;
    }
}
