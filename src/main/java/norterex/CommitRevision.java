/*
 * Wraps one commit id as a revision whose equality, hash and text all come from that id.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** A file's version as a commit holds it. */
public final class CommitRevision extends Revision {
    @NotNull
    private final CommitId commitId;

    public CommitRevision(@NotNull CommitId commitId) {
        this.commitId = commitId;
    }

    @NotNull
    public CommitId getCommitId() {
        return commitId;
    }

    @Override
    public boolean equals(Object obj) {
        // Only another CommitRevision with an equal id matches; other Revision kinds never do.
        return obj instanceof CommitRevision other && commitId.equals(other.commitId);
    }

    @Override
    public int hashCode() {
        return commitId.hashCode();
    }

    @Override
    public String toString() {
        return commitId.toString();
    }
}
