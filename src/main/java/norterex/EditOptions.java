package norterex;

import org.jetbrains.annotations.NotNull;

/** How an edited commit message is cleaned before it is used (as git's "strip" cleanup: comment lines too, or whitespace only). */
public record EditOptions(boolean stripComments) {
    /** The message without trailing whitespace on its lines, without surrounding blank lines and repeated blank lines. */
    @NotNull
    String clean(@NotNull String message) {
        final StringBuilder result = new StringBuilder();
        boolean blank = false;
        for (String line : message.replace("\r\n", "\n").split("\n", -1)) {
            if (stripComments && line.startsWith("#")) {
                continue;
            }
            final String text = line.stripTrailing();
            if (text.isEmpty()) {
                blank = !result.isEmpty();
                continue;
            }
            if (blank) {
                result.append('\n');
                blank = false;
            }
            result.append(text).append('\n');
        }
        return result.toString();
    }
}
