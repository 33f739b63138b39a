package norterex;

import org.jetbrains.annotations.NotNull;

/** Writes the Git notes of a commit row. */
interface NotesProvider {
    /** Writes the row's visible notes: with full, each note's name and message, else only the names. */
    void appendNotes(@NotNull CommitEntry entry, boolean full, @NotNull RichTextSink sink);
}
