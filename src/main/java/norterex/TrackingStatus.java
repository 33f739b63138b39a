package norterex;

/** How a local branch tracks its upstream branch. */
public enum TrackingStatus {
    NONE(false),
    TRACKING(true),
    /** The configured upstream branch does not exist. */
    BROKEN(true),
    /** The upstream branch has another name than the local one. */
    NAME_MISMATCH(true),
    /** A remote branch of the same name exists, but no tracking is configured. */
    CONFIG_MISSING(false);

    private final boolean tracking;

    TrackingStatus(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isTracking() {
        return tracking;
    }

    public boolean isBroken() {
        return this == BROKEN;
    }

    public boolean hasNameMismatch() {
        return this == NAME_MISMATCH;
    }

    public boolean isConfigMissing() {
        return this == CONFIG_MISSING;
    }
}
