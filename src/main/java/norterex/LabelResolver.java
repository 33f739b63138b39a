/*
 * Maps the separator at the end of a line to its Labels kind. A line with no separator gives NONE,
 * and any separator other than LF, CRLF or CR gives MIXED.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** Tells the line separator kind of one line. */
final class LabelResolver {
    private LabelResolver() {
    }

    @NotNull
    static Labels labelOf(@NotNull String line) {
        String separator = Labels.getLabel(line);
        if (separator == null) {
            return Labels.NONE;
        }
        return switch (separator) {
            case "\n" -> Labels.LF;
            case "\r\n" -> Labels.CRLF;
            case "\r" -> Labels.CR;
            default -> Labels.MIXED;
        };
    }
}
