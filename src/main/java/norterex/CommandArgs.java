/*
 * Holds one person's identity from a commit or tag header: name, email, timestamp and time zone
 * offset in minutes. It is built directly or through create, or parsed from header text by parse,
 * which returns null instead of throwing when the angle brackets are missing or a number is
 * malformed.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A person identity of a commit or tag: name, email, time and time zone offset (minutes).
 */
public final class CommandArgs {
    @Nullable private final String name;
    @Nullable private final String email;
    @NotNull private final Date when;
    private final int timeZoneOffset;

    public CommandArgs(@Nullable String name, @Nullable String email, @NotNull Date when, int timeZoneOffset) {
        this.name = name;
        this.email = email;
        this.when = when;
        this.timeZoneOffset = timeZoneOffset;
    }

    @NotNull
    public static CommandArgs create(@NotNull String name, @NotNull String email, @NotNull Date when, int timeZoneOffset) {
        return new CommandArgs(name, email, when, timeZoneOffset);
    }

    /** Parses "Name <email> seconds +hhmm" as in commit headers; null if the text has another form. */
    @Nullable
    static CommandArgs parse(@NotNull String text) {
        // The closing bracket is searched only after the opening one, so a '>' placed before the
        // '<' is not taken as the end of the email.
        int open = text.indexOf('<');
        int close = text.indexOf('>', open + 1);
        if (open < 0 || close < 0) {
            return null;
        }
        String name = text.substring(0, open).trim();
        String email = text.substring(open + 1, close);
        String[] time = text.substring(close + 1).trim().split(" ");
        try {
            // A missing timestamp counts as zero seconds, that is, the epoch, and is not treated
            // as an error.
            long seconds = time.length > 0 && !time[0].isEmpty() ? Long.parseLong(time[0]) : 0;
            int offset = 0;
            // The offset is read only when it has exactly five characters, such as "+0130", and
            // otherwise stays 0. Its digits are split into hours and minutes: "+0130" gives 130,
            // which is 1*60+30 = 90, and "-0500" gives -300.
            if (time.length > 1 && time[1].length() == 5) {
                int value = Integer.parseInt(time[1].substring(1));
                offset = (value / 100 * 60 + value % 100) * (time[1].charAt(0) == '-' ? -1 : 1);
            }
            return new CommandArgs(name, email, new Date(seconds * 1000L), offset);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @NotNull
    public Date getDate() {
        return when;
    }

    /** The name, or the email if there is no name. */
    @Nullable
    public String getDisplayName() {
        // An empty name also falls back to the email.
        return name != null && !name.isEmpty() ? name : email;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    @Override
    public String toString() {
        return name + " <" + email + "> " + when;
    }
}
