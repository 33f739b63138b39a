/*
 * Wraps a commit id as a Commitish whose name, display name and string form are all the id's full
 * hex text. Equality and hash follow the id alone, so two refs for the same id are interchangeable
 * as set members and map keys.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A commit named directly by its id.
 */
public final class CommitIdRef implements Commitish {
    @NotNull private final CommitId commitId;

    public CommitIdRef(@NotNull CommitId commitId) {
        this.commitId = commitId;
    }

    @NotNull
    public CommitId getCommitId() {
        return commitId;
    }

    @NotNull
    @Override
    public String getName() {
        return commitId.toHexString();
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CommitIdRef other && commitId.equals(other.commitId);
    }

    @Override
    public int hashCode() {
        return commitId.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
