package norterex;

import java.nio.file.Path;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The model and reasoning effort a run was launched with: the defaults and those set for a working directory. */
record RunLaunchConfig(@Nullable String defaultModel, @Nullable String defaultEffort, @NotNull Map<Path, String> models,
                       @NotNull Map<Path, String> efforts) {
    @Nullable String modelFor(@NotNull Path workingDirectory) {
        return models.get(workingDirectory);
    }

    @Nullable String effortFor(@NotNull Path workingDirectory) {
        return efforts.get(workingDirectory);
    }
}
