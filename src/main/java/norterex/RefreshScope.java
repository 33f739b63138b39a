package norterex;

import org.jetbrains.annotations.NotNull;

/** Whether a model refresh also reloads the commits and CI states (silently: failures are not shown). */
public enum RefreshScope {
    NONE,
    SILENT;

    public boolean isActive() {
        return this != NONE;
    }

    /** The scope of two refresh requests taken together. */
    @NotNull
    public static RefreshScope merge(@NotNull RefreshScope first, @NotNull RefreshScope second) {
        return first.isActive() ? first : second;
    }
}
