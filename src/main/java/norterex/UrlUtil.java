package norterex;

import org.jetbrains.annotations.NotNull;

/** URL texts in one form, so the same address compares equal however it was written. */
final class UrlUtil {
    private UrlUtil() {
    }

    /** The URL trimmed, without trailing slashes and a ".git" suffix. */
    @NotNull
    static String normalize(@NotNull String url) {
        String text = url.trim();
        while (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.endsWith(".git")) {
            text = text.substring(0, text.length() - 4);
        }
        return text;
    }
}
