package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** The node cache of each repository: the commits loaded for its graph, kept from one refresh to the next. */
public final class NodeCacheRegistry {
    private final Map<Path, CommitNetLoader> caches = new HashMap<>();

    @NotNull
    public synchronized CommitNetLoader getNodeCache(@NotNull RepositoryLayout layout) {
        return caches.computeIfAbsent(layout.getCommonDir(), dir -> new CommitNetLoader());
    }
}
