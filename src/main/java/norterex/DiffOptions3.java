package norterex;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Numbers the token texts of the changes compared for moves; equal texts get the same id. */
final class DiffOptions3 {
    private final Map<String, Integer> ids = new HashMap<>();

    int idOf(@NotNull String token) {
        return ids.computeIfAbsent(token, key -> ids.size());
    }

    /** Renumbers the given ids from 0 on. */
    @NotNull
    TokenMapping createMapping(@NotNull Set<Integer> tokenIds) {
        return new TokenMapping(tokenIds);
    }
}
