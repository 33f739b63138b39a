package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commit net of a repository: the commits reachable from the log's roots with their parents.
 * Commits are indexed newest first by commit time; a commit always comes before its parents, and
 * among commits of equal time the parent of the commit indexed last comes first, so that a
 * branch's commits stay together.
 */
public final class CommitNetLoader implements CommitGraphAccess {
    private static final Dependencies noDependencies = new Dependencies() {
    };
    private static final WorktreeStatus noWorktreeStatus = new WorktreeStatus() {
    };

    private final Map<CommitId, Commit2> commits = new HashMap<>();
    private final List<CommitId> byIndex = new ArrayList<>();
    private final Map<CommitId, Integer> indexes = new HashMap<>();
    @Nullable
    private RefStore refStore;

    /**
     * Makes sure the commits are present in the repository, fetching missing ones of a partial
     * clone; sets dirtyCommits when it had to.
     */
    static void prefetch(@NotNull ThreadExecutor executor, @NotNull Set<CommitId> ids, @NotNull Supplier<Repository6> repository,
                         @NotNull Flag dirtyCommits, @NotNull LoadMode mode, @NotNull Progress progress) throws RepositoryException {
        Set<CommitId> missing = new HashSet<>();
        for (CommitId id : ids) {
            if (id != null && !repository.get().hasCommit(id)) {
                missing.add(id);
            }
        }
        if (!missing.isEmpty()) {
            repository.get().ensureObjectsPresent(missing);
            dirtyCommits.set(true);
        }
    }

    /**
     * Loads the commits reachable from the roots, at most the options' commit limit; with reset,
     * commits loaded before are dropped first.
     */
    void update(@NotNull RefStore refStore, @NotNull Set<CommitId> roots, boolean reset, @NotNull ThreadExecutor executor,
                @NotNull Supplier<Repository6> repository, @NotNull LoadOptions options, @NotNull LoadMode mode,
                @NotNull Progress progress) throws RepositoryException {
        this.refStore = refStore;
        if (reset) {
            commits.clear();
        }
        Repository6 repo = repository.get();
        List<CommitId> pending = new ArrayList<>(new TreeSet<>(roots));
        // commits loaded before are walked through, so a higher limit loads the parents they stopped at
        Set<CommitId> visited = new HashSet<>();
        while (!pending.isEmpty() && (options.getCommitLimit() <= 0 || commits.size() < options.getCommitLimit())) {
            CommitId id = pending.removeLast();
            if (!visited.add(id)) {
                continue;
            }
            Commit2 commit = commits.get(id);
            if (commit == null) {
                commit = repo.readTree(id);
                commits.put(id, commit);
            }
            pending.addAll(commit.getParents());
        }
        index();
    }

    @NotNull
    @Override
    public BranchStatus treeSyncFor(@NotNull CommitId commitId) {
        return commits.containsKey(commitId) ? BranchStatus.DEFAULT : BranchStatus.NONE;
    }

    @Override
    public int getCommitCount() {
        return commits.size();
    }

    @NotNull
    @Override
    public IndexRange getIndexRange() {
        return new IndexRange(0, byIndex.size());
    }

    @Nullable
    @Override
    public RefStore getRefStore() {
        return refStore;
    }

    @NotNull
    @Override
    public Dependencies getDependencies() {
        return noDependencies;
    }

    @NotNull
    @Override
    public WorktreeStatus getWorktreeStatus() {
        return noWorktreeStatus;
    }

    @NotNull
    @Override
    public ProgressSink getDisplayOptions() {
        return ProgressSink.NONE;
    }

    @Override
    public void walk(@NotNull Collection<CommitId> roots, @NotNull CommitWalkHandler handler) throws RepositoryException {
        PriorityQueue<Integer> queue = new PriorityQueue<>();
        Set<CommitId> queued = new HashSet<>();
        for (CommitId root : roots) {
            if (root != null && commits.containsKey(root) && queued.add(root)) {
                queue.add(indexes.get(root));
            }
        }
        while (!queue.isEmpty()) {
            int index = queue.poll();
            CommitId id = byIndex.get(index);
            List<CommitId> parents = commits.get(id).getParents();
            int[] parentIndexes = new int[parents.size()];
            for (int i = 0; i < parents.size(); i++) {
                parentIndexes[i] = indexOf(lookup(parents.get(i), true));
            }
            List<CommitId> followed = handler.handle(id, index, parents.toArray(new CommitId[0]), parentIndexes);
            if (followed == null) {
                return;
            }
            for (CommitId parent : followed) {
                if (commits.containsKey(parent) && queued.add(parent)) {
                    queue.add(indexes.get(parent));
                }
            }
        }
    }

    @Nullable
    @Override
    public CommitId lookup(@NotNull CommitId commitId, boolean create) {
        if (!indexes.containsKey(commitId)) {
            if (!create) {
                return null;
            }
            indexes.put(commitId, byIndex.size());
            byIndex.add(commitId);
        }
        return commitId;
    }

    @Override
    public int indexOf(@Nullable CommitId commitId) {
        Integer index = commitId != null ? indexes.get(commitId) : null;
        return index != null ? index : -1;
    }

    /**
     * Numbers the loaded commits: of the commits whose children are all numbered, the newest goes
     * next; of equally new ones, the one that became ready last.
     */
    private void index() {
        Map<CommitId, Integer> childCounts = new HashMap<>();
        for (Commit2 commit : commits.values()) {
            for (CommitId parent : commit.getParents()) {
                if (commits.containsKey(parent)) {
                    childCounts.merge(parent, 1, Integer::sum);
                }
            }
        }

        Map<CommitId, Integer> arrival = new HashMap<>();
        PriorityQueue<CommitId> ready = new PriorityQueue<>(Comparator.<CommitId>comparingLong(id -> -commitTime(id))
                                                                  .thenComparing(id -> -arrival.get(id)));
        for (CommitId id : new TreeSet<>(commits.keySet())) {
            if (!childCounts.containsKey(id)) {
                arrival.put(id, arrival.size());
                ready.add(id);
            }
        }

        byIndex.clear();
        indexes.clear();
        while (!ready.isEmpty()) {
            CommitId id = ready.poll();
            indexes.put(id, byIndex.size());
            byIndex.add(id);
            List<CommitId> parents = commits.get(id).getParents();
            for (int i = parents.size() - 1; i >= 0; i--) {
                CommitId parent = parents.get(i);
                if (commits.containsKey(parent) && childCounts.merge(parent, -1, Integer::sum) == 0) {
                    arrival.put(parent, arrival.size());
                    ready.add(parent);
                }
            }
        }
    }

    /**
     * The loaded commit at the index, or null for an index of a commit without data.
     */
    @Nullable
    Commit2 commitAt(int index) {
        return commits.get(byIndex.get(index));
    }

    private long commitTime(@NotNull CommitId id) {
        CommandArgs committer = commits.get(id).getCommitter();
        return committer != null ? committer.getDate().getTime() : 0L;
    }
}
