package norterex;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** When a company's expired on-premise licence stops the program; without such a licence, never. */
public final class LicenseExpiry {
    @Nullable
    private final Date stopDate;

    public LicenseExpiry(@Nullable Date stopDate) {
        this.stopDate = stopDate != null ? new Date(stopDate.getTime()) : null;
    }

    /** The whole days from {@code now} until the program stops working; null if no expired licence stops it. */
    @Nullable
    public Long daysUntil(@NotNull Date now) {
        if (stopDate == null) {
            return null;
        }
        return Math.max(0L, TimeUnit.MILLISECONDS.toDays(stopDate.getTime() - now.getTime()));
    }
}
