package norterex;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The refs a graph is built for, with the commits they point to, and the repository's stashes:
 * the stash commits by the commit they were made on, and the parents of stash commits that the
 * log does not follow.
 */
public class GraphData {
    private static final StashRefs noStashRefs = new StashRefs() {
    };

    @NotNull
    private final Map<BranchRef2, CommitId> refs;
    @NotNull
    private final GroupMap stashes;
    @NotNull
    private final Map<CommitId, CommitId> stashParents;
    @NotNull
    private final Map<CommitId, CommitId> stashFollow;
    @NotNull
    private final BranchTrackingMap tracking;

    @NotNull
    public static GraphData empty() {
        return new GraphData(Collections.emptyMap(), GroupMap.create(), Collections.emptyMap(), Collections.emptyMap(),
                             new BranchTrackingMap(BranchRef2.NONE));
    }

    /**
     * Reads the refs of the repository and its stash: each stash commit is grouped under the
     * commit it was made on, and its index and untracked-files parents are not followed.
     */
    @NotNull
    public static GraphData load(@NotNull Repository6 repository) throws RepositoryException {
        Map<BranchRef2, CommitId> refs = new HashMap<>();
        repository.forEachRef("refs/", (ref, id) -> refs.put((BranchRef2) ref, (CommitId) id), (ref, target) -> {
        });
        CommitId head = repository.getHeadCommitOrNull();
        if (head != null) {
            refs.put(BranchRef2.HEAD, head);
        }

        GroupMap stashes = GroupMap.create();
        Map<CommitId, CommitId> stashParents = new HashMap<>();
        Map<CommitId, CommitId> stashFollow = new HashMap<>();
        Iterable<ReflogEntry> stashLog = repository.getRef("refs/stash") != null ? repository.getReflog("refs/stash", false) : List.of();
        for (ReflogEntry entry : stashLog) {
            CommitId stash = entry.getNewId();
            if (stash == null) {
                continue;
            }
            Commit2 commit = repository.readTree(stash);
            if (commit.getParentCount() > 0) {
                stashes.put(commit.getParents().get(0), stash);
                stashFollow.put(stash, commit.getParents().get(0));
            }
            for (CommitId parent : commit.getParents().subList(Math.min(1, commit.getParentCount()), commit.getParentCount())) {
                stashParents.put(parent, stash);
            }
        }
        refs.remove(BranchRef2.of("refs/stash"));
        return new GraphData(refs, stashes, stashParents, stashFollow, BranchTrackingLoader.readBranchTracking(repository));
    }

    public GraphData(@NotNull Map<BranchRef2, CommitId> refs, @NotNull GroupMap stashes, @NotNull Map<CommitId, CommitId> stashParents,
                     @NotNull Map<CommitId, CommitId> stashFollow, @NotNull BranchTrackingMap tracking) {
        this.refs = Map.copyOf(refs);
        this.stashes = stashes;
        this.stashParents = stashParents;
        this.stashFollow = stashFollow;
        this.tracking = tracking;
    }

    @NotNull
    public Map<BranchRef2, CommitId> getMap() {
        return refs;
    }

    /**
     * The commit of HEAD, or null when HEAD is unborn.
     */
    @Nullable
    public CommitId getHead() {
        return refs.get(BranchRef2.HEAD);
    }

    /** The tags among the refs. */
    @NotNull
    public Set<BranchRef2> getTags() {
        Set<BranchRef2> tags = new java.util.HashSet<>();
        for (BranchRef2 ref : refs.keySet()) {
            if (ref.isTag()) {
                tags.add(ref);
            }
        }
        return tags;
    }

    /** The branch a symbolic ref stands for: HEAD's branch; null when HEAD is detached and for other refs. */
    @Nullable
    public BranchRef2 resolve(@NotNull BranchRef2 ref) {
        return ref.equals(BranchRef2.HEAD) && !getCurrentRef().equals(BranchRef2.NONE) ? getCurrentRef() : null;
    }

    /**
     * The commits the refs point to.
     */
    @NotNull
    public Set<CommitId> getCommits() {
        return Set.copyOf(refs.values());
    }

    /**
     * The stash commits by the commit they were made on.
     */
    @NotNull
    public GroupMap getStashes() {
        return stashes;
    }

    /**
     * The index and untracked-files commits of stashes, mapped to their stash commit.
     */
    @NotNull
    public Map<CommitId, CommitId> getParentMap() {
        return stashParents;
    }

    /**
     * Each stash commit mapped to the commit it was made on.
     */
    @NotNull
    public Map<CommitId, CommitId> getFollowMap() {
        return stashFollow;
    }

    /**
     * The branch HEAD is on, {@link BranchRef2#NONE} when detached.
     */
    @NotNull
    public BranchRef2 getCurrentRef() {
        return tracking.getHeadRef();
    }

    /**
     * The upstream of each local branch.
     */
    @NotNull
    public BranchTrackingMap getRefRelations() {
        return tracking;
    }

    @NotNull
    public StashRefs getStashRefs() {
        return noStashRefs;
    }
}
