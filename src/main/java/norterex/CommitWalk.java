package norterex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Walks the commits reachable from a set of start commits, each before its parents, handing each to a callback that can
 * visit the commit's parents.
 */
final class CommitWalk {
    @NotNull
    private final GraphConfig config;
    @NotNull
    private final GraphStore store;
    @NotNull
    private List<CommitId> starts = List.of();
    private Supplier<Repository6> repository;
    @NotNull
    private WalkMode mode = WalkMode.DEFAULT;
    private final Map<CommitId, Node> nodes = new HashMap<>();

    CommitWalk(@NotNull GraphConfig config, @NotNull GraphStore store) {
        this.config = config;
        this.store = store;
    }

    /** A commit of the walk. */
    static final class Node {
        @NotNull
        private final CommitId id;
        @NotNull
        private List<Node> parents = List.of();

        private Node(@NotNull CommitId id) {
            this.id = id;
        }

        @NotNull
        CommitId getId() {
            return id;
        }
    }

    interface Callback {
        /** @return whether the walk goes on */
        boolean process(@NotNull Node node, @NotNull CommitWalk graph) throws RepositoryException;
    }

    interface ParentVisitor {
        /** {@code depth}: 0 for the first parent, 1 for a merged one; {@code index}: the parent's position. @return whether to go on */
        boolean visit(@NotNull Node parent, int depth, int index);
    }

    /** Sets where the walk starts and the repository it reads the commits from. */
    void prepare(@NotNull List<CommitId> starts, @NotNull Supplier<Repository6> repository, @NotNull WalkMode mode) {
        this.starts = List.copyOf(starts);
        this.repository = repository;
        this.mode = mode;
        nodes.clear();
    }

    /**
     * Hands each commit reachable from the starts to {@code callback}, every commit before its parents; the parents of a
     * commit in {@code skipParents} are not walked. Stops when the callback answers false.
     */
    void walk(@NotNull Collection<CommitId> skipParents, @NotNull Callback callback) throws RepositoryException {
        final Repository6 repo = repository.get();
        final Set<CommitId> skip = new HashSet<>(skipParents);
        // read the commits and their parents
        final Map<CommitId, Node> reached = new LinkedHashMap<>();
        final Deque<CommitId> todo = new ArrayDeque<>(starts);
        while (!todo.isEmpty()) {
            final CommitId id = todo.pop();
            if (reached.containsKey(id)) {
                continue;
            }
            final Node node = node(id);
            reached.put(id, node);
            if (skip.contains(id)) {
                continue;
            }
            final List<Node> parents = new ArrayList<>();
            for (CommitId parentId : repo.readTreeCached(id).getParents()) {
                parents.add(node(parentId));
                todo.push(parentId);
            }
            node.parents = List.copyOf(parents);
        }
        // each commit before its parents: a commit is handed on once no reached child is left
        final Map<Node, Integer> children = new HashMap<>();
        for (Node node : reached.values()) {
            for (Node parent : node.parents) {
                children.merge(parent, 1, Integer::sum);
            }
        }
        final Deque<Node> ready = new ArrayDeque<>();
        for (Node node : reached.values()) {
            if (!children.containsKey(node)) {
                ready.add(node);
            }
        }
        while (!ready.isEmpty()) {
            final Node node = ready.poll();
            if (!callback.process(node, this)) {
                return;
            }
            for (Node parent : node.parents) {
                if (children.merge(parent, -1, Integer::sum) == 0) {
                    ready.add(parent);
                }
            }
        }
    }

    /** Hands the parents of {@code node} to {@code visitor}, first parent first, until it answers false. */
    void visit(@NotNull Node node, @NotNull ParentVisitor visitor) {
        for (int i = 0; i < node.parents.size(); i++) {
            if (!visitor.visit(node.parents.get(i), i == 0 ? 0 : 1, i)) {
                return;
            }
        }
    }

    @NotNull
    private Node node(@NotNull CommitId id) {
        return nodes.computeIfAbsent(id, Node::new);
    }
}
