/*
 * Holds one commit's record from a commit graph: its ID, tree ID, generation, commit time, up to
 * two named parents and an optional list of further parents. The package-private fill method
 * overwrites every field in one call, so one instance can be reused across many reads, as
 * CommitGraph.verify does with its two records.
 */
package norterex;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitData {
    private CommitId commitId;
    private CommitId treeId;
    @Nullable
    private CommitId parent1;
    @Nullable
    private CommitId parent2;
    @Nullable
    private List<CommitId> extraParents;
    private int generation;
    private long commitTime;

    public CommitId getCommitId() {
        return this.commitId;
    }

    @Nullable
    public CommitId getParent1() {
        return this.parent1;
    }

    @Nullable
    public CommitId getParent2() {
        return this.parent2;
    }

    @NotNull
    public List<CommitId> getExtraParents() {
        // A null list is reported as empty, so callers can append parent1, parent2 and this list
        // without a null check.
        return (this.extraParents != null) ? this.extraParents : Collections.emptyList();
    }

    public int getGeneration() {
        return this.generation;
    }

    public long getCommitTime() {
        return this.commitTime;
    }

    void fill(CommitId commitId, CommitId treeId, int generation, long commitTime, @Nullable CommitId parent1, @Nullable CommitId parent2, @Nullable List<CommitId> extraParents) {
        // At most one of parent2 and extraParents may be non-null; a call passing both fails this
        // check before any field is written.
        Check.assertTrue(parent2 == null || extraParents == null);

        this.commitId = commitId;
        this.treeId = treeId;
        this.generation = generation;
        this.commitTime = commitTime;
        this.parent1 = parent1;
        this.parent2 = parent2;
        this.extraParents = extraParents;
    }
}
