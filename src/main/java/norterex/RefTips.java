package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The commits a repository's refs point at (TreeWalks' "RefSnapshot"; the present {@link RefSnapshot} is the branch
 * list's snapshot of ref items, another thing).
 */
final class RefTips {
    @NotNull
    private final List<CommitId> commitIds;

    private RefTips(@NotNull List<CommitId> commitIds) {
        this.commitIds = commitIds;
    }

    /** Reads the targets of all refs below refs/; with {@code peel}, an annotated tag counts as the commit it tags. */
    @NotNull
    static RefTips load(@NotNull Repository6 repository, boolean peel) throws RepositoryException {
        final List<CommitId> ids = new ArrayList<>();
        repository.forEachRef("refs/", (ref, id) -> {
            final CommitId target = (CommitId) id;
            final CommitId commit = peel ? repository.peelToCommit(target) : target;
            if (!ids.contains(commit)) {
                ids.add(commit);
            }
        }, (ref, target) -> {
        });
        return new RefTips(ids);
    }

    @NotNull
    List<CommitId> getCommitIds() {
        return commitIds;
    }
}
