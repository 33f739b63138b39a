package norterex;

import org.jetbrains.annotations.NotNull;

/** How a repository is opened; there are only the defaults. */
public final class OpenOptions {
    private static final OpenOptions DEFAULTS = new OpenOptions();

    private OpenOptions() {
    }

    @NotNull
    public static OpenOptions defaults() {
        return DEFAULTS;
    }
}
