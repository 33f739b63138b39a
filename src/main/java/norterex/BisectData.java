/*
 * Builds a map from commit to bisect mark by classifying the name of each ref under refs/bisect/,
 * and infoFor looks commits up in it. isBisecting only asks whether any ref name classifies,
 * without building the map.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The marks of the bisection under way, read off the repository's refs/bisect/ refs. */
public final class BisectData {
    private static final String PREFIX = "refs/bisect/";

    @NotNull
    private final Map<CommitId, BisectStatus> marks;

    private BisectData(@NotNull Map<CommitId, BisectStatus> marks) {
        this.marks = marks;
    }

    @NotNull
    public static BisectData of(@NotNull GraphData refs) {
        final Map<CommitId, BisectStatus> marks = new HashMap<>();
        refs.getMap().forEach((ref, commit) -> {
            final BisectStatus status = statusOf(ref);
            // Refs whose name is no mark, or that point at no commit, are skipped; if two marks
            // point at one commit, the one the map visits last wins.
            if (status != null && commit != null) {
                marks.put(commit, status);
            }
        });
        return new BisectData(marks);
    }

    /** Whether the refs hold the marks of a bisection. */
    public static boolean isBisecting(@NotNull GraphData refs) {
        return refs.getMap().keySet().stream().anyMatch(ref -> statusOf(ref) != null);
    }

    /** The commit's mark; null when it has none. */
    @Nullable
    public BisectStatus infoFor(@NotNull CommitId commit) {
        return marks.get(commit);
    }

    @Nullable
    private static BisectStatus statusOf(@NotNull BranchRef2 ref) {
        final String name = ref.getName();
        if (!name.startsWith(PREFIX)) {
            return null;
        }
        final String mark = name.substring(PREFIX.length());
        // Both "bad" alone and names such as "bad-x" count as bad, but "good" needs the dash:
        // refs/bisect/good alone gives null.
        if (mark.equals("bad") || mark.startsWith("bad-")) {
            return BisectStatus.bad;
        }
        if (mark.startsWith("good-")) {
            return BisectStatus.good;
        }
        // Any other name under the prefix gives null, so it is ignored by both of and isBisecting.
        return mark.startsWith("skip-") ? BisectStatus.skip : null;
    }
}
