package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The settings of one integration, read under its key prefix (e.g. "jenkins."). */
final class SettingsStore {
    private final @NotNull String prefix;

    SettingsStore(@NotNull String prefix) {
        this.prefix = prefix;
    }

    @Nullable
    String getString(@NotNull String name) {
        return Settings.get(prefix + name, null);
    }
}
