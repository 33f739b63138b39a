package norterex;

import org.jetbrains.annotations.NotNull;

/** A licence: its kind and the months it runs. */
public final class License {
    private final LicenseType type;
    private final int months;

    public License(@NotNull LicenseType type, int months) {
        this.type = type;
        this.months = months;
    }

    @NotNull
    public LicenseType getType() {
        return type;
    }

    public int getMonths() {
        return months;
    }
}
