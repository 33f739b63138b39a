package norterex;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Maps a set of token ids onto 0 to {@link #getDistinctCount()} - 1. */
final class TokenMapping {
    private final Map<Integer, Integer> map = new HashMap<>();

    TokenMapping(@NotNull Set<Integer> ids) {
        for (int id : ids) {
            map.put(id, map.size());
        }
    }

    int map(int id) {
        return map.get(id);
    }

    int getDistinctCount() {
        return map.size();
    }
}
