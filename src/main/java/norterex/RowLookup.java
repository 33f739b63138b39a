package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a list row reads from its list while it describes itself (the list's CommitSubject, TrackedRefInfo), by type. */
public interface RowLookup {
    @Nullable
    Object get(@NotNull Class<?> type);
}
