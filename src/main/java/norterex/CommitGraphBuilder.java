package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Graph walker backed by a {@link CommitGraph}.
 *
 * Nodes are filled lazily with the commit data read from the commit-graph; commits that
 * cannot be read from the commit-graph are turned into missing {@link WalkNode}'s.
 */
class CommitGraphBuilder implements NodeWalker {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.log.graph.builder");
    private final CommitData commitData;
    @NotNull private final NodeCache nodeCache;
    private final CommitGraph commitReader;
    @NotNull private final GraphStore graphStore;
    private final Path graphPath;
    private final CommitLabels graphOptions;

    public CommitGraphBuilder(@NotNull NodeCache nodeCache, @NotNull CommitGraph commitReader, @NotNull GraphStore graphStore, final Path graphPath, final CommitLabels graphOptions) {
        this.commitData = new CommitData();
        this.nodeCache = nodeCache;
        this.commitReader = commitReader;
        this.graphStore = graphStore;
        this.graphPath = graphPath;
        this.graphOptions = graphOptions;
    }

    /**
     * Get the rank of a node.
     *
     * @param node the node to retrieve the rank for
     * @return rank of this node
     */
    @Override
    public int getRank(@NotNull WalkNode node) {
        return node.getRank();
    }

    /**
     * Traverses the graph starting at a copy of the given node obtained from {@link GraphStore}.
     * Visited nodes that are not initialized or not missing are filled with their commit data first.
     */
    @Override
    public void traverse(@NotNull WalkNode node, @NotNull CommitWalkVisitor visitor) throws RepositoryException {
        var root = graphStore.wrap(node);
        root.visit((n, parent, index) -> {
            if (!n.isInitialized() || !n.isMissing()) {
                fillNode(n);
            }
            return true;
        });
        graphStore.traverse(root, visitor); // delegate to GraphStore
    }

    /**
     * Resolve CommitId from {@link NodeCache}.
     *
     * @param commitId commit-id
     * @return graph node using cache, filled with its commit data (see {@link WalkNode#isInitialized()})
     */
    @NotNull
    public WalkNode getNode(@NotNull CommitId commitId) throws RepositoryException {
        return fillNode(nodeCache.getOrCreate(commitId));
    }

    /**
     * Like {@link #getNode(CommitId)}, but returns {@code null} if the commit is neither cached
     * nor contained in the commit-graph.
     *
     * @param commitId commit id
     * @return graph node using cache, filled with its commit data, or {@code null}
     */
    @Nullable
    public WalkNode lookupNode(@NotNull CommitId commitId) throws RepositoryException {
        var node = nodeCache.getIfCached(commitId);
        if (node != null) { // cache hit
            fillNode(node);
            return node;
        }
        // cache-miss, try reading from commit-graph chunk-data
        try {
            if (!commitReader.readCommit(commitId, commitData)) {
                // out-of-graph commit
                return null;
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
        node = nodeCache.getOrCreate(commitId);
        linkParents(node);
        return node;
    }

    /**
     * @param node to wrap
     * @return a new graph node(using {@link GraphStore}), used for traversal
     */
    public WalkNode wrapNode(@NotNull WalkNode node) {
        return graphStore.wrap(node);
    }

    /**
     * Hydrate node state with data from it's commit-data chunk.
     *
     * @param node to hydrate
     * @return same instance node with its parents linked, or a missing node if the commit data could not be read
     */
    private WalkNode fillNode(WalkNode node) throws RepositoryException {
        if (node.isInitialized()) {
            return node;
        }
        // unpack parent-info
        @NotNull CommitId commitId = node.getCommitId();
        try {
            if (!commitReader.readCommit(commitId, commitData)) {
                // out-of-graph commit
                LOG.debug(() -> "Filling commit data for " + commitId + " failed, initializing missing node");
                return WalkNode.createMissing(node);
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
        linkParents(node);
        return node;
    }

    private void linkParents(WalkNode node) {
        Check.isTrue(!node.isInitialized());

        // unpack parent-info
        final List<CommitId> extraParents = commitData.getExtraParents();
        WalkNode[] octopus = null;
        if (extraParents.size() > 0) {
            octopus = new WalkNode[extraParents.size()];
            for (int i = 0; i < octopus.length; i++) {
                octopus[i] = nodeCache.getOrCreate(extraParents.get(i));
            }
        }
        node.setData(commitData.getGeneration(), commitData.getCommitTime(), false);
        node.setContext(nodeCache.getContext());
        CommitId commitParent1 = commitData.getParent1();
        CommitId commitParent2 = commitData.getParent2();
        if ((commitParent1 == null && commitParent2 == null && octopus == null)
                || (commitParent1 != null && commitParent2 == null && octopus == null)
                || (commitParent1 != null && commitParent2 != null && !Objects.equals(commitParent1, commitParent2) && octopus == null)) {
            // simple case: at most two distinct parents, no extra parents
            var parent1 = nodeCache.resolve(commitParent1);
            var parent2 = nodeCache.resolve(commitParent2);
            applyParents(node, parent1, parent2, octopus);
            return;
        }
        // general case: collect the distinct parents in order
        List<WalkNode> parents = new ArrayList<>();
        if (commitParent1 != null) {
            parents.add(nodeCache.getOrCreate(commitParent1));
        }
        if (commitParent2 != null) {
            var mergeParent = nodeCache.getOrCreate(commitParent2);
            if (!parents.contains(mergeParent)) {
                parents.add(mergeParent);
            }
        }
        if (octopus != null) {
            for (@NotNull var parent : octopus) {
                var additionalParent = nodeCache.getOrCreate(parent.getCommitId());
                if (!parents.contains(additionalParent)) {
                    parents.add(additionalParent);
                }
            }
        }
        var octopusParents = parents.size() >= 3 ? parents.subList(2, parents.size()).toArray(new WalkNode[0]) : null;
        applyParents(node,
                parents.size() >= 1 ? parents.getFirst() : null,
                parents.size() >= 2 ? parents.get(1) : null,
                octopusParents);
    }

    private void applyParents(WalkNode node, @Nullable WalkNode primary, @Nullable WalkNode merge, @Nullable WalkNode[] octopus) {
        checkGeneration(node, primary, "primary");
        checkGeneration(node, merge, "merge");
        if (octopus != null) {
            for (int i = 0; i < octopus.length; i++) {
                checkGeneration(node, octopus[i], "octopus[" + i + "]");
            }
        }
        node.setParents(primary, merge, octopus);
    }

    private void checkGeneration(WalkNode node, @Nullable WalkNode parent, String parentRole) {
        if (parent != null) {
            if (node.getGeneration() < parent.getGeneration() + 1) {
                LOG.error("Graph Inconsistencies:");
                String consistencyState;
                try (CommitGraph commitGraph = CommitGraph.open(graphPath, graphOptions)) {
                    var problems = commitGraph.verify();
                    for (String problem : problems) {
                        LOG.error("  " + problem);
                    }
                    consistencyState = "consistency=" + (!commitGraph.hasGraphFiles()
                        ? "missing"
                        : problems.isEmpty() ? "consistent" : "inconsistent") + ";problems=" + problems.size();
                } catch (IOException | RuntimeException e) {
                    LOG.error(e.getMessage(), e);
                    consistencyState = "consistency=diagnostic-failed;failure=" + e.getClass().getName();
                }
                throw new ConsistencyException("commit-graph-generation-order: " +
                        "childGeneration=" + node.getGeneration() + ";" +
                        "parentGeneration=" + parent.getGeneration() + ";" +
                        "parentRole=" + parentRole + ";" +
                        "childIndex=" + node.getIndex() + ";" +
                        "parentIndex=" + parent.getIndex() + ";" +
                        "parentInitialized=" + parent.isInitialized() + ";" +
                        "parentMissing=" + parent.isMissing() + ";" +
                        consistencyState);
            }
        }
    }
}
