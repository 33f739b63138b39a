package norterex;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commit graph of a repository as its view loads it: the commit net of the refs and seeds, and the
 * refs it was loaded for, which say which commits are still to be pushed.
 */
public final class GraphNodes {
    @NotNull private final CommitNetLoader net;
    @NotNull private GraphData refs = GraphData.empty();
    @Nullable private Set<CommitId> pushable;

    GraphNodes(@NotNull CommitNetLoader net) {
        this.net = net;
    }

    void load(@NotNull GraphData refs, @NotNull Set<CommitId> roots, boolean reset, @NotNull ThreadExecutor executor,
              @NotNull Supplier<Repository6> repository) throws RepositoryException {
        net.update(repository.get().getRefStore(), roots, reset, executor, repository, new LoadOptions(0), LoadMode.DEFAULT, text -> {
        });
        this.refs = refs;
        pushable = null;
    }

    /** The commit as known to the graph, or null; with create, an unknown commit is added without data. */
    @Nullable
    public CommitId lookup(@NotNull CommitId commitId, boolean create) {
        return net.lookup(commitId, create);
    }

    /** {@link NodeKind#pushable} for a commit HEAD reaches and no remote branch does. */
    @NotNull
    public NodeKind statusOf(@NotNull CommitId commitId) {
        if (pushable == null) {
            Set<CommitId> remote = new HashSet<>();
            refs.getMap().forEach((ref, id) -> {
                if (ref.isRemoteBranch()) {
                    remote.add(id);
                }
            });
            Set<CommitId> fromHead = reach(refs.getHead() != null ? Set.of(refs.getHead()) : Set.of());
            fromHead.removeAll(reach(remote));
            pushable = fromHead;
        }
        return pushable.contains(commitId) ? NodeKind.pushable : NodeKind.unknown;
    }

    /**
     * Visits the commits from the roots, children before parents; the parents of a commit are followed
     * while the visitor returns true for it.
     */
    public void walk(@NotNull Collection<CommitId> roots, @NotNull Visitor visitor) throws RepositoryException {
        PriorityQueue<Integer> queue = new PriorityQueue<>();
        Set<CommitId> queued = new HashSet<>();
        for (CommitId root : roots) {
            if (commitOf(root) != null && queued.add(root)) {
                queue.add(net.indexOf(root));
            }
        }
        while (!queue.isEmpty()) {
            Commit2 commit = net.commitAt(queue.poll());
            if (!visitor.visit(commit.getId(), this)) {
                continue;
            }
            for (CommitId parent : commit.getParents()) {
                if (commitOf(parent) != null && queued.add(parent)) {
                    queue.add(net.indexOf(parent));
                }
            }
        }
    }

    /** The commits the roots reach and the excluded commits don't. */
    @NotNull
    public Set<CommitId> between(@NotNull Collection<CommitId> roots, @NotNull Collection<CommitId> excluded) {
        Set<CommitId> between = reach(roots);
        between.removeAll(reach(excluded));
        return between;
    }

    /** A walk of this graph's commits between two sides. */
    @NotNull
    public RevWalk newWalker() {
        return new RevWalk(this);
    }

    @NotNull
    private Set<CommitId> reach(@NotNull Collection<CommitId> roots) {
        Set<CommitId> reached = new HashSet<>();
        Deque<CommitId> pending = new ArrayDeque<>(roots);
        while (!pending.isEmpty()) {
            CommitId id = pending.pop();
            Commit2 commit = commitOf(id);
            if (commit != null && reached.add(id)) {
                pending.addAll(commit.getParents());
            }
        }
        return reached;
    }

    @Nullable
    Commit2 commitOf(@Nullable CommitId commitId) {
        int index = net.indexOf(commitId);
        return index >= 0 ? net.commitAt(index) : null;
    }

    public interface Visitor {
        boolean visit(@NotNull CommitId commitId, @NotNull GraphNodes graph) throws RepositoryException;
    }
}
