package norterex;

import org.jetbrains.annotations.NotNull;

/** The titles of a ref's description (tooltip, details): "Title: " in bold before the value. */
final class Headers {
    private Headers() {
    }

    static void appendTitle(@NotNull String title, @NotNull RichTextSink rt) {
        rt.appendBold(title + ": ");
    }
}
