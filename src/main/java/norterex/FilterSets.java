/*
 * Holds the three sets a branch highlight is tested against: root commit ids, allowed node pairs
 * and member nodes. The fields are package-visible and read directly by BranchHighlightStyle, and
 * the constructor rejects a null set with IllegalArgumentException.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class FilterSets {
    final Set roots;
    final Set pairs;
    final Set nodes;

    FilterSets(@NotNull Set roots, @NotNull Set pairs, @NotNull Set nodes) {
        if (roots == null) {
            reportNull(0);
        }
        if (pairs == null) {
            reportNull(1);
        }
        if (nodes == null) {
            reportNull(2);
        }
        this.roots = roots;
        this.pairs = pairs;
        this.nodes = nodes;
    }

    /**
     * Index 0, and any index not listed, reports argument 0; indexes 1 and 2 report their own
     * position.
     */
    private static void reportNull(int index) {
        String template = "Argument %s for @NotNull parameter must not be null";
        String message = String.format(template, switch (index) {
            default -> "0";
            case 1 -> "1";
            case 2 -> "2";
        });
        IllegalArgumentException exception = new IllegalArgumentException(message);
        throw exception;
    }
}
