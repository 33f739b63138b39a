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

    /** The weight of the token text[start, end): 1 for a token without letters or digits, else 1 + its length (as Change weighs tokens). */
    int weight(@NotNull String text, int start, int end) {
        for (int i = start; i < end; i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                return 1 + end - start;
            }
        }
        return 1;
    }

    /** Renumbers the given ids from 0 on. */
    @NotNull
    TokenMapping createMapping(@NotNull Set<Integer> tokenIds) {
        return new TokenMapping(tokenIds);
    }
}
