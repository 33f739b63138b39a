/*
 * Adapts CommitEntry to NodeAccessor by storing the node index in the entry's int id and passing
 * parent access and linking straight through.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CommitAccessor implements NodeAccessor<CommitEntry> {
    @Override
    public int getIndex(@NotNull CommitEntry commit) {
        return commit.getIdInt();
    }

    @Override
    public void setIndex(@NotNull CommitEntry commit, int idx) {
        commit.setId(idx);
    }

    /**
     * Resetting is delegated to markStale instead of setting an index.
     */
    @Override
    public void resetIndex(@NotNull CommitEntry commit) {
        commit.markStale();
    }

    @Override
    @NotNull
    public CommitId getCommit(@NotNull CommitEntry commit) {
        return commit.getCommitId();
    }

    @Override
    @NotNull
    public List getParents(@NotNull CommitEntry commit) {
        return commit.getParents();
    }

    @Override
    public void linkParent(@NotNull CommitEntry commit, @NotNull CommitEntry parent) {
        commit.addParent(parent);
    }
}
