/*
 * MergeSelector that gives each parent entry that has a commit id the bisect info from its source,
 * then always returns the same fixed selection.
 */
package norterex;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class BisectStrategy implements MergeSelector {
    private final BisectData source;

    protected BisectStrategy(@NotNull BisectData source) {
        this.source = source;
    }

    @Override
    public void remapTargets(Map remap) {
        // noop
    }

    @Override
    public @NotNull MergeSelection selectMerge(List parents) {
        for (CommitEntry parent : (List<CommitEntry>) parents) {
            CommitId id = parent.getKey();
            // Entries without a commit id get no bisect info.
            if (null == id) {
                continue;
            }

            parent.setBisectInfo(source.infoFor(id));
        }

        return new MergeSelection("bisecting", false, List.of(), false);
    }
}
