package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The text to show for a text key: the program's texts are written as shown, so a key is its text. */
final class TextResolver {
    private TextResolver() {
    }

    /** The text for the control; a label loses its mnemonic markers, which a link or hint cannot show. */
    static @NotNull String resolve(@NotNull String key, @NotNull TextKind kind, @NotNull Control control) {
        return kind == TextKind.label ? key.replace("&&", "\0").replace("&", "").replace("\0", "&") : key;
    }
}
