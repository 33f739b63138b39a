package norterex;

import java.nio.file.Path;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an agent backend gets to build the environment of its process. The backends present read only the
 * inherited environment; the launch details are handed over with it.
 */
public final class AgentOptions {
    private final @NotNull Map<String, String> environment;

    public AgentOptions(@Nullable Path executable, @NotNull Map<String, String> environment, @NotNull Path workingDir,
                        @NotNull String template, @Nullable Path storageDir, @Nullable String conversationId,
                        @NotNull PathPreparer homeDir) {
        this.environment = environment;
    }

    public @NotNull Map<String, String> getEnvironment() {
        return environment;
    }
}
