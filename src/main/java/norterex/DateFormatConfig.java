package norterex;

import java.text.DateFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The date and time formats a {@link DateFormatter} is made from, and whether recent dates are shown verbosely. */
public final class DateFormatConfig {
    private final DateFormat dateFormat;
    @Nullable
    private final DateFormat timeFormat;
    private final boolean verbose;

    public DateFormatConfig(@NotNull DateFormat dateFormat, @Nullable DateFormat timeFormat, boolean verbose) {
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.verbose = verbose;
    }

    @NotNull
    public DateFormat getDateFormat() {
        return dateFormat;
    }

    @Nullable
    public DateFormat getTimeFormat() {
        return timeFormat;
    }

    public boolean useVerboseFormat() {
        return verbose;
    }
}
