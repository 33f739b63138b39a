package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One Git note on a commit: the kind of notes it belongs to, and its contents. */
public final class WorkflowScope {
    private final @NotNull NoteDefinition note;
    private final @NotNull CommitId commit;
    private final @Nullable BranchRef2 tag;
    private final @NotNull WorkflowAttributes attributes;
    private final @Nullable String label;

    /** @param tag the tag the note is attached to instead of the commit; @param label the graph label of the note */
    public WorkflowScope(@NotNull NoteDefinition note, @NotNull CommitId commit, @Nullable BranchRef2 tag,
                         @NotNull WorkflowAttributes attributes, @Nullable String label) {
        this.note = note;
        this.commit = commit;
        this.tag = tag;
        this.attributes = attributes;
        this.label = label;
    }

    public @NotNull NoteDefinition getNote() {
        return note;
    }

    public @NotNull CommitId getCommit() {
        return commit;
    }

    public @Nullable BranchRef2 getTag() {
        return tag;
    }

    public @NotNull WorkflowAttributes getAttributes() {
        return attributes;
    }

    public @Nullable String getLabel() {
        return label;
    }

    public @NotNull NoteCapabilities getCapabilities() {
        return new NoteCapabilities(this);
    }

    /** Writes the note under its name, as the commit details show it. */
    public static void appendTo(@NotNull WorkflowScope scope, @NotNull RichTextSink writer) {
        writer.appendBold(scope.note.getName());
        writer.ensureNewlines(1);
        writer.appendText(scope.attributes.getMessage());
    }
}
