package norterex;

import org.jetbrains.annotations.NotNull;

/** The prefixes of the keys under which the UI stores what belongs to a window. */
public enum UiKey {
    window("window."),
    windowTitle("window.title.");

    private final String prefix;

    UiKey(@NotNull String prefix) {
        this.prefix = prefix;
    }

    @NotNull
    public String getPrefix() {
        return prefix;
    }
}
