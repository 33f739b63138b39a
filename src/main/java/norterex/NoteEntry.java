package norterex;

import org.jetbrains.annotations.NotNull;

/** The text of one Git note, with the notes ref (below refs/notes/) it was read from. */
public final class NoteEntry {
    @NotNull private final RelativePath ref;
    @NotNull private final String text;

    public NoteEntry(@NotNull RelativePath ref, @NotNull String text) {
        this.ref = ref;
        this.text = text;
    }

    @NotNull
    public RelativePath getRef() {
        return ref;
    }

    @NotNull
    public String getText() {
        return text;
    }
}
