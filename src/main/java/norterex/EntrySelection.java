package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The files and folders selected in the shown files pane (the working-tree files, else the commit files). */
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

    /** The first selected entry, null when nothing is selected. */
    @org.jetbrains.annotations.Nullable
    public SelectedEntry getFirst() {
        return entries.isEmpty() ? null : entries.getFirst();
    }
}
