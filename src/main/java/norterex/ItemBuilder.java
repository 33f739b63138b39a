package norterex;

import org.jetbrains.annotations.NotNull;

/** Collects one output item while the display model is built. */
final class ItemBuilder {
    private final @NotNull String key;
    private final @NotNull TranscriptEntryKind kind;
    @NotNull String title;
    @NotNull String subtitle = "";
    @NotNull TaskStatus status;
    // conversational entries (prompts, answers) show their text unless folded; other entries only while they are the anchor
    @NotNull ExpansionState expansion;
    @NotNull ResultSelection selection = ResultSelection.DEFAULT;
    long durationMs;
    private final @NotNull StringBuilder body = new StringBuilder();

    ItemBuilder(@NotNull String key, @NotNull TranscriptEntryKind kind, @NotNull String title, @NotNull TaskStatus status) {
        this.key = key;
        this.kind = kind;
        this.title = title;
        this.status = status;
        this.expansion = kind == TranscriptEntryKind.PROMPT || kind == TranscriptEntryKind.ASSISTANT_OUTPUT ? ExpansionState.AUTO : ExpansionState.COLLAPSED;
    }

    /** Adds a line to the body. */
    void addLine(@NotNull String line) {
        if (!body.isEmpty()) {
            body.append('\n');
        }
        body.append(line);
    }

    /** Replaces the body. */
    void setBody(@NotNull String text) {
        body.setLength(0);
        body.append(text);
    }

    /** Replaces the body with the text the item's one-line summary is made from. */
    void setSummary(@NotNull String text) {
        setBody(text);
    }

    @NotNull OutputItem build() {
        return new OutputItem(key, kind, title, subtitle, body.toString(), status, expansion, selection, durationMs, false);
    }
}
