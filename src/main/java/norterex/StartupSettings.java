package norterex;

import org.jetbrains.annotations.NotNull;

/** How the program starts: whether it reopens the last windows, the mode of a new window, whether unused windows close. */
public final class StartupSettings {
    private final boolean restoreWindows;
    @NotNull
    private final TabMode mode;
    private final boolean autoClose;

    StartupSettings(boolean restoreWindows, @NotNull TabMode mode, boolean autoClose) {
        this.restoreWindows = restoreWindows;
        this.mode = mode;
        this.autoClose = autoClose;
    }

    public boolean isRestoreWindows() {
        return restoreWindows;
    }

    @NotNull
    public TabMode getMode() {
        return mode;
    }

    public boolean isAutoClose() {
        return autoClose;
    }
}
