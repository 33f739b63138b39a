package norterex;

import org.jetbrains.annotations.Nullable;

/** Small text conversions. */
public final class TextHelper {
    private TextHelper() {
    }

    /** Null for null or an empty text, else the text. */
    @Nullable
    public static String emptyToNull(@Nullable String text) {
        return text == null || text.isEmpty() ? null : text;
    }
}
