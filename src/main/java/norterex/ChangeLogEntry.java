package norterex;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The branches of a repository at one moment (RefreshContext.create), to compare before and after a fetch or pull: each
 * branch's commit, the checked-out branch, and which remote-tracking branch each local branch tracks.
 */
public final class ChangeLogEntry {
    @NotNull
    private final BranchTable table;
    @Nullable
    private final BranchRef2 head;
    // local branch -> the remote-tracking branch its config names (branch.NAME.remote/merge)
    @NotNull
    private final Map<BranchRef2, BranchRef2> tracked;

    private ChangeLogEntry(@NotNull BranchTable table, @Nullable BranchRef2 head, @NotNull Map<BranchRef2, BranchRef2> tracked) {
        this.table = table;
        this.head = head;
        this.tracked = tracked;
    }

    /** Reads the branches, HEAD and the branches' upstream configuration of the repository. */
    @NotNull
    static ChangeLogEntry read(@NotNull Repository6 repository) throws RepositoryException {
        final Map<BranchRef2, CommitId> commits = new HashMap<>();
        for (String prefix : new String[]{BranchRef2.HEADS, BranchRef2.REMOTES}) {
            repository.forEachRef(prefix, (ref, id) -> {
                final CommitId commit = Repository6.peelToCommitOrNull((CommitId) id, repository);
                if (commit != null) {
                    commits.put((BranchRef2) ref, commit);
                }
            }, (ref, target) -> {
            });
        }
        final Object headRef = repository.getHeadRef(false).first;
        final Repository config = repository.getConfig();
        final Map<BranchRef2, BranchRef2> tracked = new HashMap<>();
        for (String name : config.getSubsections("branch")) {
            final String remote = config.getString("branch", name, "remote");
            final String merge = config.getString("branch", name, "merge");
            if (remote != null && merge != null && merge.startsWith(BranchRef2.HEADS) && !remote.equals(".")) {
                tracked.put(BranchRef2.forLocalBranch(name), BranchRef2.createRemote(remote, merge.substring(BranchRef2.HEADS.length())));
            }
        }
        return new ChangeLogEntry(new BranchTable(commits), headRef instanceof BranchRef2 branch ? branch : null, tracked);
    }

    @NotNull
    public BranchTable getTable() {
        return table;
    }

    /** All branches, local and remote-tracking. */
    @NotNull
    public Set<BranchRef2> getBranches() {
        return table.getBranches();
    }

    @NotNull
    public Set<BranchRef2> getLocalBranches() {
        return table.getBranches().stream().filter(BranchRef2::isLocalBranch).collect(Collectors.toSet());
    }

    /** The checked-out branch; null for a detached HEAD. */
    @Nullable
    public BranchRef2 getHead() {
        return head;
    }

    /** The remote-tracking branch the local branch tracks, if the repository has it. */
    @Nullable
    public BranchRef2 getTrackedBranch(@NotNull BranchRef2 branch) {
        final BranchRef2 remote = tracked.get(branch);
        return remote != null && table.commitOf(remote) != null ? remote : null;
    }

    @Nullable
    public CommitId resolve(@Nullable BranchRef2 branch) {
        return table.commitOf(branch);
    }

    /** The branch's commit; null if the repository has no such branch. */
    @Nullable
    public CommitId getCommitOf(@NotNull BranchRef2 branch) {
        return table.commitOf(branch);
    }
}
