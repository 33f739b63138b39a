/*
 * Turns the lines of two item lists into integer ids that both sides share. create numbers each
 * distinct normalized line in order of first appearance, left side first. It then counts how often
 * each id occurs per side and marks the ids that occur exactly once on each side.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** The lines of two texts as ids; lines equal under the settings share an id. */
public final class Comparison {
    final int[] left;
    final int[] right;
    private final boolean[] unique;

    private Comparison(int[] left, int[] right, boolean[] unique) {
        this.left = left;
        this.right = right;
        this.unique = unique;
    }

    @NotNull
    public static Comparison create(@NotNull ItemList left, @NotNull ItemList right, @NotNull ComparisonSettings settings) {
        // The one map serves both sides, so equal lines on the left and the right get the same id.
        Map<String, Integer> ids = new HashMap<>();
        int[] leftIds = toIds(left, settings, ids);
        int[] rightIds = toIds(right, settings, ids);
        // ids.size() is the number of distinct lines after both sides are numbered, so every id
        // indexes these arrays.
        int[] leftCounts = new int[ids.size()];
        int[] rightCounts = new int[ids.size()];
        for (int id : leftIds) {
            leftCounts[id]++;
        }
        for (int id : rightIds) {
            rightCounts[id]++;
        }
        boolean[] unique = new boolean[ids.size()];
        for (int i = 0; i < unique.length; i++) {
            // Example: left "a","b","a" and right "b","c" give a→0, b→1, c→2. Only b is unique,
            // since a occurs twice on the left and c never does.
            unique[i] = leftCounts[i] == 1 && rightCounts[i] == 1;
        }
        return new Comparison(leftIds, rightIds, unique);
    }

    /** Whether the line occurs exactly once on each side. */
    boolean isUnique(int id) {
        return unique[id];
    }

    private static int[] toIds(ItemList lines, ComparisonSettings settings, Map<String, Integer> ids) {
        int[] result = new int[lines.size()];
        for (int i = 0; i < result.length; i++) {
            // computeIfAbsent gives a new key the map's current size, so ids run 0, 1, 2 without
            // gaps.
            result[i] = ids.computeIfAbsent(settings.normalize(lines.get(i)), key -> ids.size());
        }
        return result;
    }
}
