/*
 * A stateless comparator shared through INSTANCE.
 */
package norterex;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/** Orders installation paths segment by segment, so a directory comes right before what lies below it. */
public final class PathComparator implements Comparator<RelativePath> {
    public static final PathComparator INSTANCE = new PathComparator();

    private PathComparator() {
    }

    @Override
    public int compare(@NotNull RelativePath path1, @NotNull RelativePath path2) {
        // The root has no segments, so it sorts before every other path.
        final String[] segments1 = path1.isRoot() ? new String[0] : path1.getPath().split("/");
        final String[] segments2 = path2.isRoot() ? new String[0] : path2.getPath().split("/");
        for (int i = 0; i < Math.min(segments1.length, segments2.length); i++) {
            // Comparing whole segments puts "a/b" before "a.b", where comparing the plain strings
            // would not, because '.' sorts below '/'.
            final int result = segments1[i].compareTo(segments2[i]);
            if (result != 0) {
                return result;
            }
        }
        // When one path is a prefix of the other, the shorter path comes first, so "a" precedes
        // "a/b".
        return Integer.compare(segments1.length, segments2.length);
    }
}
