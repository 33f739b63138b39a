package norterex;

import org.jetbrains.annotations.NotNull;

/** How the panes of a window show values: the format of their dates. */
public final class DisplaySettings {
    private final @NotNull DateFormatProvider dateFormats;

    public DisplaySettings(@NotNull DateFormatProvider dateFormats) {
        this.dateFormats = dateFormats;
    }

    public @NotNull DateFormatter getDateFormat() {
        return dateFormats.getDateFormatter();
    }
}
