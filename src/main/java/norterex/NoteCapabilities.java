package norterex;

import org.jetbrains.annotations.NotNull;

/** What may be done with a note: a closed note is hidden from the GUI, and only a note on a commit (not on a tag) is written. */
public final class NoteCapabilities {
    private final @NotNull WorkflowScope note;

    NoteCapabilities(@NotNull WorkflowScope note) {
        this.note = note;
    }

    public boolean isClosed() {
        return !note.getAttributes().isRelevant();
    }

    public boolean isWritable() {
        return note.getTag() == null;
    }

    /** The note's attributes, marked shown or hidden ({@code visible: false}). */
    public @NotNull WorkflowAttributes resolve(boolean visible) {
        return note.getAttributes().with("visible", visible ? null : "false");
    }
}
