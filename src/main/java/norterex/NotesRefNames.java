package norterex;

import org.jetbrains.annotations.NotNull;

/** The full names of notes refs. */
final class NotesRefNames {
    private NotesRefNames() {
    }

    static @NotNull String toRefName(@NotNull RelativePath notesRef) {
        return "refs/notes/" + notesRef.getPath();
    }
}
