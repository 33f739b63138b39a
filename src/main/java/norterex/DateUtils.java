package norterex;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DateUtils {
    private DateUtils() {
    }

    /** The start of the given day (month 1 to 12) in the local time zone. */
    @NotNull
    public static Date create(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @NotNull
    public static Date orDefault(@Nullable Date date, @NotNull Date defaultDate) {
        return date != null ? date : defaultDate;
    }
}
