package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** The text styles of one graph table, made once per StyleKey; appends text in a style to a rich-text or plain sink. */
public final class StyleCache {
    private final Map<StyleKey, TextStyles> styles = new HashMap<>();

    @NotNull
    public TextStyles getStyle(@NotNull StyleKey key) {
        return styles.computeIfAbsent(key, k -> new TextStyles(new ColorKey(k.colorKey), k.bold));
    }

    public static void append(@NotNull String text, @NotNull TextStyles style, @NotNull RichTextSink sink) {
        final ColorKey previous = sink.getColor();
        sink.setBold(style.bold);
        if (style.color != null) {
            sink.setColor(style.color);
        }
        sink.appendText(text);
        sink.setColor(previous);
        sink.setBold(false);
    }

    public static void append(@NotNull String text, @NotNull TextStyles style, @NotNull DataWriter writer) {
        if (style.bold) {
            writer.appendBold(text);
        } else {
            writer.append(text);
        }
    }
}
