package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The HEAD reflog of a repository as the model holds it (RepoModel.getHistory(), shown by the reflog pane). */
final class Reflog {
    private final @NotNull List<ReflogEntry> entries;

    Reflog(@NotNull List<ReflogEntry> entries) {
        this.entries = List.copyOf(entries);
    }

    @NotNull List<ReflogEntry> getEntries() {
        return entries;
    }
}
