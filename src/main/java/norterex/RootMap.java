package norterex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The roots a scan covers, each folder with how deep below it is looked. */
final class RootMap {
    private final Map<RelativePath, WatchScope> roots = new HashMap<>();

    void put(@NotNull RelativePath path, @NotNull WatchScope depth) {
        roots.put(path, depth);
    }

    @NotNull
    Set<RelativePath> keys() {
        return new HashSet<>(roots.keySet());
    }
}
