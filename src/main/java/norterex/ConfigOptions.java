package norterex;

/** How a git config is opened for a read; the configs here are read one way, so it has no choices. */
public final class ConfigOptions {
    private ConfigOptions() {
    }
}
