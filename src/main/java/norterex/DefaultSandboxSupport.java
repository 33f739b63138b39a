package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// Passes paths through unchanged, probes the version with the first command and
/// `--version`, and refuses the built-in sandbox when the check asks for it.
final class DefaultSandboxSupport implements SandboxSupport {
    @Override
    public @NotNull Map<String, String> buildEnvironment(@NotNull AgentHost ssh, @Nullable Path worktreeDir) {
        return ClaudeAutoDetector.buildEnvironment(ssh.getTarget(), worktreeDir);
    }

    @Override
    public @NotNull String pathToString(@NotNull Path path) {
        return path.toString();
    }

    @Override
    public @NotNull List<String> withVersionFlag(@NotNull List<String> commands) {
        return List.of(commands.getFirst(), "--version");
    }

    @Override
    public void checkSupported(boolean nativeWindows) throws IOException {
        if (nativeWindows) {
            throw new IOException("Claude's built-in sandbox is not supported for native Windows. Use WSL2 or disable Claude sandboxing.");
        }
    }
}
