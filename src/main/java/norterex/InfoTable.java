/*
 * Collects name/value pairs in insertion order; InfoSection reads them through the package-private
 * getRows.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Rows of names and values that an {@link InfoSection} shows. */
public final class InfoTable {
    private final List<String[]> rows = new ArrayList<>();

    private InfoTable() {
    }

    @NotNull
    public static InfoTable create() {
        return new InfoTable();
    }

    public void addRow(@NotNull String name, @NotNull String value) {
        rows.add(new String[]{name, value});
    }

    @NotNull
    List<String[]> getRows() {
        // Returns the backing list itself, so rows added later still show.
        return rows;
    }
}
