package norterex;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public final class DateChecks {
    private DateChecks() {
    }

    /** Whether more than {@code days} days have passed since {@code date}. */
    public static boolean isOlderThan(@NotNull Date date, int days) {
        return System.currentTimeMillis() - date.getTime() > TimeUnit.DAYS.toMillis(days);
    }
}
