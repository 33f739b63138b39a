package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The log's date column: the date of the person the config shows, in the user's date format. */
final class CommitDateColumn extends LogColumn {
    @NotNull private final LogColumnConfig config;
    @NotNull private final DateFormatProvider formats;

    CommitDateColumn(@NotNull LogColumnConfig config, @NotNull DateFormatProvider formats) {
        super("Date", 140);
        this.config = config;
        this.formats = formats;
    }

    @NotNull
    @Override
    public String getText(@NotNull CommitView row, @Nullable CommitView previous) {
        final CommandArgs person = config.selectDisplayedUser(row);
        final Date date = person != null ? person.getDate() : null;
        return date != null ? formats.getDateFormatter().format(date) : "";
    }
}
