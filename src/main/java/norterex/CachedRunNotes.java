package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The notes last written for one Agent run. */
record CachedRunNotes(@NotNull List<NotesWorkflowHandle> notes) {
    @NotNull CachedRunNotes withNotes(@NotNull List<NotesWorkflowHandle> newNotes) {
        return new CachedRunNotes(newNotes);
    }
}
