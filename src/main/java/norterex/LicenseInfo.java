package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The licence the program runs under: a user's, an evaluation's, or none. */
public final class LicenseInfo {
    @Nullable
    private final UserLicense userLicense;
    @Nullable
    private final EvaluationLicense evaluationLicense;

    public LicenseInfo(@Nullable UserLicense userLicense, @Nullable EvaluationLicense evaluationLicense) {
        this.userLicense = userLicense;
        this.evaluationLicense = evaluationLicense;
    }

    @Nullable
    public UserLicense getUserLicense() {
        return userLicense;
    }

    @Nullable
    public EvaluationLicense getEvaluationLicense() {
        return evaluationLicense;
    }

    /** The expiry of a company's on-premise licence; the program reads no on-premise licence, so it has no stop date. */
    @NotNull
    public LicenseExpiry getExpiry() {
        return new LicenseExpiry(null);
    }

    /** The kind of the user's licence; null without one. */
    @Nullable
    public LicenseType getType() {
        return userLicense != null ? userLicense.getLicense().getType() : null;
    }
}
