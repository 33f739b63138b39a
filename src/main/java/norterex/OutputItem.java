package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * One block of the output view: {@code key} identifies it across rebuilds (its expansion is kept by key), {@code label}
 * is its header, {@code detail} the one-line summary beside it and {@code text} its body; {@code durationMillis} is how
 * long it has been running; {@code visible} whether it shows in the in-progress area.
 */
record OutputItem(@NotNull String key, @NotNull TranscriptEntryKind kind, @NotNull String label, @NotNull String detail,
                  @NotNull String text, @NotNull TaskStatus status, @NotNull ExpansionState expansion,
                  @NotNull ResultSelection selection, long durationMillis, boolean visible) {
    OutputItem(@NotNull String key, @NotNull TranscriptEntryKind kind, @NotNull String label, @NotNull String text,
               @NotNull TaskStatus status, @NotNull ExpansionState expansion, boolean visible) {
        this(key, kind, label, "", text, status, expansion, ResultSelection.DEFAULT, 0, visible);
    }

    /** The block id of the item in the rendered view. */
    @NotNull String id() {
        return key;
    }

    @NotNull String getId() {
        return id();
    }

    /** The body as markdown, as the conversational items are written. */
    @NotNull String getMarkdown() {
        return text;
    }

    /** An item with a body can be expanded to show it. */
    boolean isExpandable() {
        return !text.isBlank();
    }

    long elapsedSeconds() {
        return durationMillis / 1000;
    }

    @NotNull OutputItem withExpansion(@NotNull ExpansionState expansion, boolean visible) {
        return new OutputItem(key, kind, label, detail, text, status, expansion, selection, durationMillis, visible);
    }
}
