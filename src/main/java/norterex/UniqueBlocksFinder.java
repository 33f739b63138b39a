/*
 * Runs a DiffRunner (last flag true) over the factory's lines with the settings and monitor. It
 * keeps each range in the runner's order unless both sides have the same length and every paired
 * line compares equal under the separate options.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the changed line blocks anchored on unique lines, so that moved blocks can be detected;
 * blocks whose lines are all equal under the compare options are dropped.
 */
final class UniqueBlocksFinder {
    private final ComparisonFactory factory;
    private final ComparisonSettings settings;
    private final Monitor2 monitor;
    private final ComparisonSettings options;

    UniqueBlocksFinder(@NotNull ComparisonFactory factory, @NotNull ComparisonSettings settings, @NotNull Monitor2 monitor,
                       @NotNull ComparisonSettings options) {
        this.factory = factory;
        this.settings = settings;
        this.monitor = monitor;
        this.options = options;
    }

    @NotNull
    List<ChangeRange> find() throws CancelledException {
        List<ChangeRange> result = new ArrayList<>();
        // A CancelledException from the run propagates and no partial list is returned.
        for (ChangeRange range : new DiffRunner(factory, settings, monitor, true).run()) {
            if (!isIgnored(range)) {
                result.add(range);
            }
        }
        return result;
    }

    private boolean isIgnored(ChangeRange range) {
        // Ranges whose two sides differ in length always count as real changes.
        if (range.leftEnd() - range.leftStart() != range.rightEnd() - range.rightStart()) {
            return false;
        }
        for (int i = range.leftStart(), j = range.rightStart(); i <= range.leftEnd(); i++, j++) {
            // The first pair that differs under the options keeps the range.
            if (!options.equal(factory.getLeft().get(i), factory.getRight().get(j))) {
                return false;
            }
        }
        return true;
    }
}
