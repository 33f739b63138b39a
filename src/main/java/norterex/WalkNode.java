package norterex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit of a commit walk ({@link CommitGraphBuilder}): filled lazily with its generation, commit time and parents from
 * the commit-graph; a commit the commit-graph doesn't hold becomes a missing node (initialized, no parents).
 */
final class WalkNode {
    @NotNull
    private final CommitId commitId;
    private final int index;
    private boolean initialized;
    private boolean missing;
    private int generation;
    private long commitTime;
    @Nullable
    private Object context;
    @NotNull
    private List<WalkNode> parents = List.of();

    WalkNode(@NotNull CommitId commitId, int index) {
        this.commitId = commitId;
        this.index = index;
    }

    /** A copy of {@code node} with the same data and parents (for a traversal of its own). */
    WalkNode(@NotNull WalkNode node) {
        this(node.commitId, node.index);
        initialized = node.initialized;
        missing = node.missing;
        generation = node.generation;
        commitTime = node.commitTime;
        context = node.context;
        parents = node.parents;
    }

    /** Marks {@code node} as a commit the commit-graph doesn't hold: initialized, without parents. */
    @NotNull
    static WalkNode createMissing(@NotNull WalkNode node) {
        node.missing = true;
        node.initialized = true;
        node.parents = List.of();
        return node;
    }

    @NotNull
    CommitId getCommitId() {
        return commitId;
    }

    /** The node's position in its {@link NodeCache}. */
    int getIndex() {
        return index;
    }

    /** The rank of the node in the walk: its generation (a commit ranks above all its parents). */
    int getRank() {
        return generation;
    }

    int getGeneration() {
        return generation;
    }

    long getCommitTime() {
        return commitTime;
    }

    boolean isInitialized() {
        return initialized;
    }

    boolean isMissing() {
        return missing;
    }

    void setData(int generation, long commitTime, boolean missing) {
        this.generation = generation;
        this.commitTime = commitTime;
        this.missing = missing;
    }

    /** The cache the node belongs to. */
    void setContext(@Nullable Object context) {
        this.context = context;
    }

    /** Links the parents (first, merge, further octopus parents) and marks the node initialized. */
    void setParents(@Nullable WalkNode primary, @Nullable WalkNode merge, @Nullable WalkNode[] octopus) {
        final List<WalkNode> list = new ArrayList<>();
        if (primary != null) {
            list.add(primary);
        }
        if (merge != null) {
            list.add(merge);
        }
        if (octopus != null) {
            Collections.addAll(list, octopus);
        }
        parents = List.copyOf(list);
        initialized = true;
    }

    @NotNull
    List<WalkNode> getParents() {
        return parents;
    }

    /**
     * Visits this node and the nodes below it, each once, depth first in parent order; a node whose visit answers false
     * is not descended into. Parents are read after the node's visit, so a visitor may fill them first.
     */
    void visit(@NotNull CommitWalkVisitor visitor) throws RepositoryException {
        final Set<WalkNode> seen = new HashSet<>();
        final Deque<Object[]> stack = new ArrayDeque<>();
        stack.push(new Object[]{this, null, 0});
        while (!stack.isEmpty()) {
            final Object[] entry = stack.pop();
            final WalkNode node = (WalkNode) entry[0];
            if (!seen.add(node)) {
                continue;
            }
            if (!visitor.visit(node, (WalkNode) entry[1], (Integer) entry[2])) {
                continue;
            }
            final List<WalkNode> below = node.parents;
            for (int i = below.size() - 1; i >= 0; i--) {
                stack.push(new Object[]{below.get(i), node, i});
            }
        }
    }
}
