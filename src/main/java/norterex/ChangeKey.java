package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Comparable key describing the changes a commit carries.
 */
class ChangeKey {

    private final String key;

    /**
     * Builds the key for {@code commitId} from its tree change against the first parent (if
     * {@code includeTree}) and its notes ref (if {@code includeNotes} and one is set).
     */
    @NotNull
    public static ChangeKey forCommit(@NotNull CommitId commitId, @NotNull Repository6 repository, boolean includeTree, boolean includeNotes) throws RepositoryException {
        //noinspection ConstantConditions
        if (commitId == null) failNullCheck(0);
        //noinspection ConstantConditions
        if (repository == null) failNullCheck(1);
        Commit2 commit = repository.readTreeCached(commitId);
        KeyBuilder keyBuilder = KeyBuilder.create();
        if (includeTree) {
            List parents = commit.getParents();
            CommitId firstParent = parents.size() >= 1 ? (CommitId) parents.getFirst() : null;
            keyBuilder.add(TreeWalker2.describeTreeChange(commit.getTreeId(), firstParent, repository));
        }
        if (includeNotes) {
            String notesRef = repository.getConfig().getString("core", null, "notesRef");
            if (notesRef != null) keyBuilder.add(notesRef);
        }
        return new ChangeKey(keyBuilder.build());
    }

    private ChangeKey(String key) {
        this.key = key;
    }


    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof ChangeKey) return key.equals(((ChangeKey) obj).key);
        return false;
    }

    private static void failNullCheck(int n) {
        String exceptionMessage = switch (n) {
            case 1 -> "1";
            default -> "0";
        };
        exceptionMessage = String.format(
                "Argument %s for @NotNull parameter must not be null",
                exceptionMessage
        );
        throw new IllegalArgumentException(exceptionMessage);
    }
}
