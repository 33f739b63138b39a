package norterex;

import org.jetbrains.annotations.Nullable;

/** The line separator kind of a text. */
public enum Labels {
    NONE(null),
    LF("\n"),
    CRLF("\r\n"),
    CR("\r"),
    MIXED(null);

    @Nullable
    private final String separator;

    Labels(@Nullable String separator) {
        this.separator = separator;
    }

    /** The separator of the platform. */
    public static final Labels NATIVE = System.lineSeparator().equals("\r\n") ? CRLF : LF;

    /** The separator of this kind, or {@code null}. */
    @Nullable
    public String getSeparator() {
        return separator;
    }

    /** The separator at the end of the line, or {@code null} if it has none. */
    @Nullable
    public static String getLabel(String line) {
        String separator = LineEndingUtil.getTrailingNewlines(line);
        return separator.isEmpty() ? null : separator;
    }

    public static boolean isTerminated(String line) {
        return getLabel(line) != null;
    }

    /** The writer of this kind's separator, or {@code null} when the text has no single kind. */
    @Nullable
    public LineSeparatorWriter supplyLineSeparatorWriter() {
        return separator != null ? LineSeparatorWriter.of(separator) : null;
    }
}
