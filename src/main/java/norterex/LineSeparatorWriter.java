package norterex;

import org.jetbrains.annotations.NotNull;

/** The line separator that lines are written with when a side of the changes view is saved. */
public final class LineSeparatorWriter {
    @NotNull
    private final String separator;

    private LineSeparatorWriter(@NotNull String separator) {
        this.separator = separator;
    }

    @NotNull
    public static LineSeparatorWriter of(@NotNull String separator) {
        return new LineSeparatorWriter(separator);
    }

    @NotNull
    public String getSeparator() {
        return separator;
    }

    @Override
    public String toString() {
        return TextEscaper.escape(separator);
    }
}
