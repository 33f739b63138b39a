package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds Git notes in the notes refs of a repository. */
final class EntryLookup {
    private final @NotNull Repository6 repository;

    EntryLookup(@NotNull Repository6 repository) {
        this.repository = repository;
    }

    /** The ref of the notes ref given below refs/notes/. */
    static @NotNull BranchRef2 branchOf(@NotNull RelativePath notesRef) {
        return BranchRef2.of(NotesRefNames.toRefName(notesRef));
    }

    /** The note blob for the commit, or null if the notes ref has none; it may be stored in fan-out directories. */
    @Nullable CommitId find(@NotNull CommitId commit, @NotNull RelativePath notesRef) throws RepositoryException {
        CommitId notes = repository.resolveRevision(branchOf(notesRef));
        if (notes == null) {
            return null;
        }
        CommitId tree = repository.readTree(notes).getTreeId();
        String hex = commit.toHexString();
        for (int fanOut = 0; fanOut < hex.length() / 2; fanOut++) {
            StringBuilder path = new StringBuilder();
            for (int level = 0; level < fanOut; level++) {
                path.append(hex, 2 * level, 2 * level + 2).append('/');
            }
            ChangeBatch<?, ?> entry = Repository6.lookupTreeEntry(RelativePath.of(path + hex.substring(2 * fanOut)), tree, repository);
            if (entry != null) {
                return (CommitId) entry.first;
            }
            if (Repository6.lookupTreeEntry(RelativePath.of(path + hex.substring(2 * fanOut, 2 * fanOut + 2)), tree, repository) == null) {
                return null;
            }
        }
        return null;
    }
}
