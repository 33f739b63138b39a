/*
 * Splits a list of paths into display groups. Files that match a rule become single groups first,
 * in input order; the remaining files follow in input order, gathered into one group per parent
 * directory when that directory holds at least the threshold number of them, and left as single
 * groups otherwise. A directory group appears where its first member occurs. Any threshold below
 * zero fails the check.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class FileGroups {

    /**
     * Groups files by their parent directory once at least {@code threshold} files share it.
     * Files matching one of the rules always stay in a group of their own.
     */
    @NotNull
    public static List<FileGroup> groupFiles(@NotNull List<BranchRef2> paths, @NotNull Set<Rule> rules,
        int threshold
    ) {
        Check.assertTrue(threshold >= 0);
        // A threshold of 0 puts each file in its own group and doesn't evaluate the rules.
        if (threshold == 0) {
            return paths.stream().map(file -> new FileGroup(null, List.of(file))).toList();
        }

        List<FileGroup> groups = new ArrayList<>();

        Set<BranchRef2> favorites = new HashSet<>();
        Map<String, List<BranchRef2>> directoryToFiles = new HashMap<>();

        for (BranchRef2 path : paths) {
            boolean favoriteFile = rules.stream().anyMatch(rule -> rule.matches(path));
            if (favoriteFile) {
                groups.add(new FileGroup(null, List.of(path)));
                favorites.add(path);
            } else {
                String dir = directoryOf(path);
                // Files with no directory are never counted here, so they always end up as single
                // groups.
                if (dir != null) {
                    List<BranchRef2> siblings = directoryToFiles.computeIfAbsent(dir, k -> new ArrayList<>());
                    siblings.add(path);
                }
            }
        }

        Set<String> processed = new HashSet<>();

        for (BranchRef2 path : paths) {
            if (favorites.contains(path)) {
                continue;
            }

            String dir = directoryOf(path);
            List<BranchRef2> siblings = dir != null ? directoryToFiles.get(dir) : null;

            // Example with threshold 2: a/x, a/y and b/z give the group "a/" with a/x and a/y,
            // then the single group b/z.
            boolean blockQualifies = siblings != null && siblings.size() >= threshold;
            if (blockQualifies) {
                // add returns false for a directory already emitted, so each directory group is
                // added once.
                if (processed.add(dir)) {
                    groups.add(new FileGroup(dir, directoryToFiles.get(dir)));
                }
            } else {
                groups.add(new FileGroup(null, List.of(path)));
            }
        }

        return List.copyOf(groups);
    }

    @Nullable
    private static String directoryOf(@NotNull BranchRef2 path) {
        // The directory keeps its trailing slash: "a/b/c.txt" gives "a/b/"; a name without a
        // slash, or with its only slash at index 0, gives null.
        String fullPath = path.getDisplayName();
        int slashIndex = fullPath.lastIndexOf('/');
        return slashIndex > 0
            ? fullPath.substring(0, slashIndex + 1)
            : null;
    }
}
