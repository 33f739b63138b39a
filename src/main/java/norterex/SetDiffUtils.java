package norterex;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/** Carries a selection over from one list to its next version. */
final class SetDiffUtils {
    private SetDiffUtils() {
    }

    /**
     * The keys of the next list to select: the selected keys it still has; when none of them is left, the row that
     * took the place of the first removed selected row (the row before it at the end of the list).
     */
    static <T, K> @NotNull Set<K> diff(@NotNull List<K> oldKeys, @NotNull Collection<K> selected, @NotNull List<T> next,
                                       @NotNull Function<T, K> key) {
        List<K> nextKeys = next.stream().map(key).toList();
        Set<K> kept = new LinkedHashSet<>();
        for (K k : nextKeys) {
            if (selected.contains(k)) {
                kept.add(k);
            }
        }
        if (!kept.isEmpty() || nextKeys.isEmpty()) {
            return kept;
        }
        for (int i = 0; i < oldKeys.size(); i++) {
            if (selected.contains(oldKeys.get(i))) {
                kept.add(nextKeys.get(Math.min(i, nextKeys.size() - 1)));
                break;
            }
        }
        return kept;
    }
}
