package norterex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The candidate commits that contain a root commit, each hung below the nearest such commit (or the root) it reaches:
 * the branch details visit it from the root upwards, the nearest first. With {@code firstParents} only the candidates
 * whose line of first parents passes the root belong to it, each hung below the first one on that line.
 */
final class JumpTree {
    @Nullable
    private final JumpTreeNode root;
    @NotNull
    private final Map<CommitId, JumpTreeNode> nodes;

    interface Visitor {
        void visit(@NotNull JumpTreeNode node, @NotNull Children children);
    }

    interface Children {
        void iterate(@NotNull Consumer<JumpTreeNode> consumer);
    }

    private JumpTree(@Nullable JumpTreeNode root, @NotNull Map<CommitId, JumpTreeNode> nodes) {
        this.root = root;
        this.nodes = nodes;
    }

    /** Builds the tree over the commits the cache holds; no root when the cache lacks the root commit. */
    @NotNull
    static JumpTree build(@NotNull Set<CommitId> candidates, @NotNull CommitId rootId, boolean firstParents, @NotNull CommitCache cache) {
        if (cache.getCommit(rootId) == null) {
            return new JumpTree(null, Map.of());
        }
        final Map<CommitId, JumpTreeNode> nodes = new LinkedHashMap<>();
        final JumpTreeNode root = new JumpTreeNode(rootId);
        nodes.put(rootId, root);
        final Map<CommitId, CommitId> hangs = new HashMap<>();
        if (firstParents) {
            for (CommitId candidate : candidates) {
                final List<CommitId> line = firstParentLine(candidate, rootId, cache);
                if (line != null && !candidate.equals(rootId)) {
                    nodes.put(candidate, new JumpTreeNode(candidate));
                    for (CommitId id : line) {
                        if (id.equals(rootId) || candidates.contains(id)) {
                            hangs.put(candidate, id);
                            break;
                        }
                    }
                }
            }
        } else {
            final Set<CommitId> containing = descendants(rootId, cache);
            for (CommitId candidate : candidates) {
                if (containing.contains(candidate) && !candidate.equals(rootId)) {
                    nodes.put(candidate, new JumpTreeNode(candidate));
                }
            }
            for (CommitId candidate : nodes.keySet()) {
                if (!candidate.equals(rootId)) {
                    hangs.put(candidate, nearestNode(candidate, nodes.keySet(), containing, cache));
                }
            }
        }
        for (Map.Entry<CommitId, CommitId> hang : hangs.entrySet()) {
            nodes.get(hang.getValue()).children.add(nodes.get(hang.getKey()));
        }
        return new JumpTree(root, nodes);
    }

    /** The commits below the candidate on its first parents up to the root, null when the line misses the root. */
    @Nullable
    private static List<CommitId> firstParentLine(@NotNull CommitId candidate, @NotNull CommitId rootId, @NotNull CommitCache cache) {
        final List<CommitId> line = new ArrayList<>();
        Commit2 commit = cache.getCommit(candidate);
        for (int i = 0; commit != null && commit.getParentCount() > 0 && i < RefLayout.WALK_LIMIT; i++) {
            final CommitId parent = commit.getParents().getFirst();
            line.add(parent);
            if (parent.equals(rootId)) {
                return line;
            }
            commit = cache.getCommit(parent);
        }
        return candidate.equals(rootId) ? line : null;
    }

    /** The root and the read commits whose history holds it. */
    @NotNull
    private static Set<CommitId> descendants(@NotNull CommitId rootId, @NotNull CommitCache cache) {
        final Map<CommitId, List<CommitId>> children = new HashMap<>();
        for (CommitId id : cache.getCommitIds()) {
            for (CommitId parent : cache.getCommit(id).getParents()) {
                children.computeIfAbsent(parent, p -> new ArrayList<>()).add(id);
            }
        }
        final Set<CommitId> result = new HashSet<>(Set.of(rootId));
        final ArrayDeque<CommitId> queue = new ArrayDeque<>(result);
        while (!queue.isEmpty()) {
            for (CommitId child : children.getOrDefault(queue.removeFirst(), List.of())) {
                if (result.add(child)) {
                    queue.addLast(child);
                }
            }
        }
        return result;
    }

    /** The tree node the candidate reaches first going down its parents (the root at last). */
    @NotNull
    private static CommitId nearestNode(@NotNull CommitId candidate, @NotNull Set<CommitId> nodes, @NotNull Set<CommitId> containing,
                                        @NotNull CommitCache cache) {
        final ArrayDeque<CommitId> queue = new ArrayDeque<>(cache.getCommit(candidate).getParents());
        final Set<CommitId> seen = new HashSet<>(queue);
        while (!queue.isEmpty()) {
            final CommitId id = queue.removeFirst();
            if (nodes.contains(id)) {
                return id;
            }
            final Commit2 commit = cache.getCommit(id);
            if (commit == null || !containing.contains(id)) {
                continue;
            }
            for (CommitId parent : commit.getParents()) {
                if (seen.add(parent)) {
                    queue.addLast(parent);
                }
            }
        }
        throw new IllegalStateException(candidate + " contains the root but doesn't reach it");
    }

    @Nullable
    JumpTreeNode getRoot() {
        return root;
    }

    /** Visits the node of the start's commit and the nodes below it, each once, a node before the nodes below it. */
    void visit(@NotNull JumpTreeNode start, @NotNull Visitor visitor) {
        final JumpTreeNode first = nodes.get(start.getCommitId());
        if (first == null) {
            return;
        }
        final ArrayDeque<JumpTreeNode> queue = new ArrayDeque<>(List.of(first));
        final Set<JumpTreeNode> seen = new HashSet<>(queue);
        while (!queue.isEmpty()) {
            final JumpTreeNode node = queue.removeFirst();
            visitor.visit(node, consumer -> node.children.forEach(consumer));
            for (JumpTreeNode child : node.children) {
                if (seen.add(child)) {
                    queue.addLast(child);
                }
            }
        }
    }
}
