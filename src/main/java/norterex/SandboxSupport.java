package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// Platform-specific knowledge about sandbox / agent-binary plumbing.
interface SandboxSupport {
    /// Returns environment variables for the given host.
    /// `worktreeDir` may be `null`.
    @NotNull Map<String, String> buildEnvironment(@NotNull AgentHost ssh, @Nullable Path worktreeDir);

    /// Converts a worktree-local path to a string for the agent command line.
    @NotNull String pathToString(@NotNull Path path);

    /// Returns the command list used to probe the agent binary's version.
    @NotNull List<String> withVersionFlag(@NotNull List<String> commands) throws IOException;

    /// Throws if the sandbox cannot run in this environment.
    /// The default accepts everything.
    default void checkSupported(boolean nativeWindows) throws IOException {
    }
}
