package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes tooltip parts into the styled text of a tooltip.
 */
final class Tooltips {
    private Tooltips() {
    }

    /**
     * Writes a part of the tooltip {@code id} into {@code sink}: the title in bold (if any), then what {@code content}
     * writes.
     */
    static void show(@NotNull TooltipKind kind, @Nullable String title, @NotNull String id, @NotNull RichTextSink sink,
                     @NotNull Consumer<DataWriter> content) {
        final DataWriter writer = writerFor(sink);
        if (title != null) {
            writer.appendBold(title);
        }
        content.accept(writer);
    }

    /** A writer into the styled text: bold as bold, emphasized as italic. */
    @NotNull
    static DataWriter writerFor(@NotNull RichTextSink sink) {
        return new DataWriter() {
            @Override
            public void append(@NotNull String text) {
                sink.appendText(text);
            }

            @Override
            public void appendBold(@NotNull String text) {
                sink.appendBold(text);
            }

            @Override
            public void appendEmphasized(@NotNull String text) {
                sink.appendItalic(text);
            }

            @Override
            public void appendLineBreaks(int count) {
                sink.appendText("\n".repeat(count));
            }
        };
    }
}
