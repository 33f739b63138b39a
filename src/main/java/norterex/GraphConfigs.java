package norterex;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The graph configuration of each repository (by its admin layout): the default one until a repository is given its own.
 */
final class GraphConfigs {
    private static final GraphConfigs INSTANCE = new GraphConfigs();
    /** The default rows' labels: the graph's own label style. */
    private static final TreeStyle DEFAULT_LABELS = new TreeStyle() {
    };

    private final Map<RepositoryLayout, GraphConfig> configs = new ConcurrentHashMap<>();

    private GraphConfigs() {
    }

    @NotNull
    static GraphConfigs getInstance() {
        return INSTANCE;
    }

    @NotNull
    GraphConfig forLayout(@NotNull RepositoryLayout layout) {
        return configs.computeIfAbsent(layout, l -> new GraphConfig(GraphConfig.defaultLayout, RenameTracking.DEFAULT, false, null,
                DEFAULT_LABELS, CommitSetFactory.DEFAULT, CompactionMode.FULL_GRAPH, Set.of()));
    }
}
