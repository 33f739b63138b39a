/*
 * Loads the commit net reachable from the roots, then walks it in index order, visiting only
 * commits that were reached from a root. Each visited commit looks up the path's entry and
 * compares it with each parent's entry. If some parent has the same entry, only the first such
 * parent is followed. Otherwise the commit is marked as changing and all of its parents are
 * followed, unless it added the path and stopAtAdditions is set. A second pass reports the
 * changing commits in walk order, each linked to its nearest changing ancestors.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The log of one path: the commits that changed it, each linked to its nearest ancestors that
 * changed it too. A merge whose path equals the path of one parent did not change it, and only
 * that parent's history is followed; with stopAtAdditions, the history ends where the path was
 * added.
 */
final class PathLog {
    /**
     * Receives the entries as they are found, newest first.
     */
    interface Listener {
        void accept(@NotNull PathLogEntry entry) throws RepositoryException;
    }

    @NotNull
    private final ThreadExecutor executor;

    PathLog(@NotNull ThreadExecutor executor) {
        this.executor = executor;
    }

    @NotNull
    PathLogResult run(@NotNull Set<CommitId> roots, @NotNull RelativePath path, @NotNull RenameTracking followRenames, boolean stopAtAdditions,
                      int depth, @NotNull SubtreeMode mergeFollowMode, boolean iterateRenamesUpwards, @Nullable Object unused,
                      @NotNull Repository6 repository, @NotNull Listener listener, @NotNull CancelAdapter cancel) throws RepositoryException {
        CommitNetLoader net = new CommitNetLoader();
        // Progress text from the load is dropped, and the walk below reads net, so the load must
        // be complete by the time run returns.
        executor.run(task -> net.update(repository.getRefStore(), roots, true, task, () -> repository, new LoadOptions(0), LoadMode.DEFAULT,
                                        text -> {
                                        }));

        // Maps each commit to the path's entry id in that commit. A null value means the commit
        // does not have the path.
        Map<CommitId, CommitId> entries = new HashMap<>();
        // The parents the walk continued to from each commit, which nearestChanging later follows.
        Map<CommitId, List<CommitId>> followed = new HashMap<>();
        // The roots each commit was reached from. The set keeps the roots in the order they were
        // added.
        Map<CommitId, Set<CommitId>> heads = new HashMap<>();
        Set<CommitId> changing = new HashSet<>();
        List<CommitId> order = new ArrayList<>();
        for (CommitId root : roots) {
            // Null roots and roots that are not in the net are dropped. If none remain, nothing is
            // visited and the result is empty.
            if (root != null && net.indexOf(root) >= 0) {
                heads.computeIfAbsent(root, key -> new LinkedHashSet<>()).add(root);
            }
        }

        for (int index = 0; index < net.getCommitCount() && !cancel.isCancelled(); index++) {
            Commit2 commit = net.commitAt(index);
            // A commit is visited only once a root or a child has put it into heads, so the walk
            // needs each commit to be indexed before its parents.
            if (commit == null || !heads.containsKey(commit.getId())) {
                continue;
            }
            CommitId id = commit.getId();
            order.add(id);
            CommitId entry = entryOf(commit, path, repository, entries);
            List<CommitId> same = new ArrayList<>();
            List<CommitId> parents = new ArrayList<>();
            for (CommitId parentId : commit.getParents()) {
                Commit2 parent = net.indexOf(parentId) >= 0 ? net.commitAt(net.indexOf(parentId)) : null;
                if (parent == null) {
                    continue;
                }
                parents.add(parentId);
                // Objects.equals also treats the path being absent in both commits as the same.
                if (Objects.equals(entryOf(parent, path, repository, entries), entry)) {
                    same.add(parentId);
                }
            }

            List<CommitId> next;
            if (!same.isEmpty()) {
                // For example, a merge whose path matches its second parent gets same = [second
                // parent]. Only that parent is followed, and the merge is not counted as changing.
                next = List.of(same.getFirst());
            } else {
                // A parentless commit that lacks the path is not counted as changing.
                if (entry != null || !parents.isEmpty()) {
                    changing.add(id);
                }
                // With no parents, allMatch is true, so a root commit that holds the path counts
                // as added. The parents' entries are already cached by the loop above.
                boolean added = entry != null && parents.stream().allMatch(parent -> entries.get(parent) == null);
                next = stopAtAdditions && added ? List.of() : parents;
            }
            followed.put(id, next);
            for (CommitId parent : next) {
                // Each followed parent inherits every root through which this commit was reached.
                heads.computeIfAbsent(parent, key -> new LinkedHashSet<>()).addAll(heads.get(id));
            }
        }

        List<PathLogEntry> result = new ArrayList<>();
        for (CommitId id : order) {
            if (!changing.contains(id)) {
                continue;
            }
            List<ParentChange> changes = new ArrayList<>();
            // Changes are taken against the nearest changing ancestors, not the direct parents, so
            // unchanged commits in between are skipped.
            for (CommitId parent : nearestChanging(id, followed, changing)) {
                CommitId entry = entries.get(id);
                CommitId parentEntry = entries.get(parent);
                // The kind is chosen from this commit's entry and the ancestor's entry. No entry
                // here gives DELETE, no entry in the ancestor gives ADD, and both present gives
                // MODIFY.
                ChangeType type = entry == null ? ChangeType.DELETE : parentEntry == null ? ChangeType.ADD : ChangeType.MODIFY;
                changes.add(new ParentChange(parent, null, type, path));
            }
            // A changing commit with no changing ancestor gets an empty list of changes.
            PathLogEntry entry = new PathLogEntry(id, net.indexOf(id), heads.get(id), changes);
            listener.accept(entry);
            result.add(entry);
        }
        return new PathLogResult(result);
    }

    /**
     * The id of the path's blob or tree in the commit, or null when the commit does not have it.
     */
    @Nullable
    private static CommitId entryOf(@NotNull Commit2 commit, @NotNull RelativePath path, @NotNull Repository6 repository,
                                    @NotNull Map<CommitId, CommitId> entries) throws RepositoryException {
        // containsKey is needed because null is stored for commits that lack the path, and those
        // must not be looked up again.
        if (!entries.containsKey(commit.getId())) {
            TreeEntry entry = repository.lookupEntry(path, false, commit.getTreeId(), true);
            entries.put(commit.getId(), entry != null ? entry.getId() : null);
        }
        return entries.get(commit.getId());
    }

    /**
     * The ancestors that changed the path, reached without passing another one that did.
     */
    @NotNull
    private static List<CommitId> nearestChanging(@NotNull CommitId id, @NotNull Map<CommitId, List<CommitId>> followed,
                                                  @NotNull Set<CommitId> changing) {
        List<CommitId> result = new ArrayList<>();
        Set<CommitId> seen = new HashSet<>();
        List<CommitId> pending = new ArrayList<>(followed.getOrDefault(id, List.of()));
        while (!pending.isEmpty()) {
            // The search is depth first, because the parents of a non-changing commit are inserted
            // at the front of pending.
            CommitId parent = pending.removeFirst();
            // A commit reached again through another branch of a merge is reported or expanded
            // only once.
            if (!seen.add(parent)) {
                continue;
            }
            if (changing.contains(parent)) {
                // The search stops at a changing ancestor and does not go beyond it.
                result.add(parent);
            } else {
                pending.addAll(0, followed.getOrDefault(parent, List.of()));
            }
        }
        return result;
    }
}
