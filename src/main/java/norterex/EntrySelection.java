package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The files and folders selected in the working-tree files pane. */
public final class EntrySelection {
    @NotNull
    private final List<SelectedEntry> entries;

    public EntrySelection(@NotNull List<SelectedEntry> entries) {
        this.entries = List.copyOf(entries);
    }

    public boolean hasEntries() {
        return !entries.isEmpty();
    }

    @NotNull
    public List<SelectedEntry> getEntries() {
        return entries;
    }
}
