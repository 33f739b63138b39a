package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A filter of the log's commits.
 */
public interface TreeStateProvider {
    @Nullable
    static FilteredPartition rootOf(@Nullable TreeStateProvider filter) {
        return filter != null ? filter.getPartition() : null;
    }

    @NotNull
    FilteredPartition getPartition();
}
