package norterex;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A kind of Git notes a repository uses: its name, its notes ref below refs/notes/, and how it is shown in the graph. */
public final class NoteDefinition {
    /** The notes ref Git uses when none is given. */
    public static final RelativePath DEFAULT_REF = RelativePath.of("commits");

    private static final RelativePath APPLICATION_REFS = RelativePath.of("norterex");

    private final @NotNull String name;
    private final @NotNull RelativePath ref;
    private final @Nullable Pattern messagePattern;
    private final @Nullable Integer color;

    public NoteDefinition(@NotNull String name, @NotNull RelativePath ref, @Nullable Pattern messagePattern, @Nullable Integer color) {
        this.name = name;
        this.ref = ref;
        this.messagePattern = messagePattern;
        this.color = color;
    }

    public @NotNull String getName() {
        return name;
    }

    /** The colour the graph paints the notes' icon in (0xRRGGBB), null for the default. */
    public @Nullable Integer getColor() {
        return color;
    }

    public @NotNull RelativePath getRef() {
        return ref;
    }

    /** The pattern whose first group labels a note in the graph. */
    public @Nullable Pattern getMessagePattern() {
        return messagePattern;
    }

    /** Whether the notes are the application's own, like the notes of Agent runs, which are shown only on request. */
    public boolean isHidden() {
        return ref.startsWith(APPLICATION_REFS);
    }
}
