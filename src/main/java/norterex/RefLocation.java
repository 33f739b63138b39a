/*
 * Pairs a branch ref with the commit it points to, as a value compared by both parts; the commit
 * may be null.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ref with the commit it points to.
 */
public final class RefLocation {
    @NotNull private final BranchRef2 ref;
    @Nullable private final CommitId commitId;

    public RefLocation(@NotNull BranchRef2 ref, @Nullable CommitId commitId) {
        this.ref = ref;
        this.commitId = commitId;
    }

    @NotNull
    public BranchRef2 getRef() {
        return ref;
    }

    @Nullable
    public CommitId getCommitId() {
        return commitId;
    }

    @Override
    public boolean equals(Object obj) {
        // Objects.equals makes two locations of the same ref that both have no commit equal.
        return obj instanceof RefLocation other && ref.equals(other.ref) && Objects.equals(commitId, other.commitId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ref, commitId);
    }

    @Override
    public String toString() {
        // With no commit the text ends in "=null", e.g. name "=null".
        return ref.getName() + "=" + commitId;
    }
}
