package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What the agent output view shows: a plain text (a hint in the empty view, under its text as key) or a transcript,
 * whose items the display model is built from.
 */
final class OutputModel {
    enum Kind {
        TEXT,
        TRANSCRIPT
    }

    private final @NotNull Kind kind;
    private final @NotNull String key;
    private final @NotNull OutputRun source;

    private OutputModel(@NotNull Kind kind, @NotNull String key, @NotNull OutputRun source) {
        this.kind = kind;
        this.key = key;
        this.source = source;
    }

    static @NotNull OutputModel of(@NotNull String text) {
        return new OutputModel(Kind.TEXT, text, new OutputRun(List.of(), 0));
    }

    static @NotNull OutputModel of(@NotNull TranscriptInput input) {
        DisplayRequest request = new DisplayRequest(RunTranscript.of(input.transcript()), input.ops(), null);
        return new OutputModel(Kind.TRANSCRIPT, input.key() != null ? input.key() : "", DisplayModelBuilder.buildModelAfter(request, null));
    }

    @NotNull Kind getKind() {
        return kind;
    }

    @NotNull String getKey() {
        return key;
    }

    /** The display model; empty for a text. */
    @NotNull OutputRun getSource() {
        return source;
    }

    /** Whether the model shows a transcript, whose running items are redrawn as time goes on. */
    boolean isReady() {
        return kind == Kind.TRANSCRIPT;
    }

    /**
     * The text as the output view shows it: invisible format characters (bidirectional overrides, zero-width marks),
     * which could make the shown text read other than it is, are replaced by U+FFFD.
     */
    static @NotNull String sanitize(@NotNull String text) {
        StringBuilder result = null;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.getType(ch) == Character.FORMAT) {
                if (result == null) {
                    result = new StringBuilder(text.length()).append(text, 0, i);
                }
                result.append('\uFFFD');
            } else if (result != null) {
                result.append(ch);
            }
        }
        return result != null ? result.toString() : text;
    }
}
