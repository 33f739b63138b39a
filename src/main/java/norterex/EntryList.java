/*
 * Keeps an unmodifiable copy of the given entries taken at construction, so later changes to the
 * caller's list are not seen.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The files selected in the commit-files pane. */
public final class EntryList {
    @NotNull
    private final List<ListEntry> entries;

    public EntryList(@NotNull List<ListEntry> entries) {
        this.entries = List.copyOf(entries);
    }

    @NotNull
    public List<ListEntry> getEntries() {
        return entries;
    }
}
