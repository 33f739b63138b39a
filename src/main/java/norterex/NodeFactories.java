package norterex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/** Hands out the node cache of each repository (by its admin layout), one per layout. */
public final class NodeFactories {
    private static final NodeFactories DEFAULTS = new NodeFactories();

    private final Map<RepositoryLayout, NodeCacheStore> stores = new ConcurrentHashMap<>();

    private NodeFactories() {
    }

    @NotNull
    public static NodeFactories defaults() {
        return DEFAULTS;
    }

    @NotNull
    public NodeCacheStore nodeStore(@NotNull RepositoryLayout layout) {
        return stores.computeIfAbsent(layout, NodeCacheStore::new);
    }
}
