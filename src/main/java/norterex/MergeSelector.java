package norterex;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** Looks at the commits of a laid-out graph and chooses which of them the graph selects (BisectStrategy). */
public interface MergeSelector {
    /** The commits were replaced by others (old key to new key). */
    void remapTargets(@NotNull Map remap);

    @NotNull
    MergeSelection selectMerge(@NotNull List parents);
}
