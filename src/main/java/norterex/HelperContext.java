package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** What the helper programs git starts are told about the running program: where its settings are. */
public final class HelperContext {
    private final @NotNull Path settingsPath;

    public HelperContext(@NotNull Path settingsPath) {
        this.settingsPath = settingsPath;
    }

    @NotNull
    public Path getSettingsPath() {
        return settingsPath;
    }
}
