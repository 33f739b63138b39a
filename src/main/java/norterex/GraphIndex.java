package norterex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The program-wide index of path log items: each registered path with the parent it is compared to and its first parent.
 */
final class GraphIndex {
    private static final Map<RelativePath, RelativePath[]> RELATIONS = new ConcurrentHashMap<>();

    private GraphIndex() {
    }

    static void register(@NotNull RelativePath path, @NotNull RelativePath parent, @NotNull RelativePath firstParent) {
        RELATIONS.put(path, new RelativePath[]{parent, firstParent});
    }
}
