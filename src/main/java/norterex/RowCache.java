package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The latest row a log view loaded for each repository, so that showing a repository again starts from it. */
public final class RowCache {
    private final Map<ObjectReader, LogRow> rows = new HashMap<>();

    @Nullable
    public synchronized LogRow get(@NotNull ObjectReader reader) {
        return rows.get(reader);
    }

    /** Keeps the row of the repository; null forgets it. */
    public synchronized void put(@NotNull ObjectReader reader, @Nullable LogRow row) {
        if (row == null) {
            rows.remove(reader);
        } else {
            rows.put(reader, row);
        }
    }
}
