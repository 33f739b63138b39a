package norterex;

import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/// Extends `AgentSession` with a per-session sandbox mode. The mode is read from the
/// agent's configuration at construction time and stored back whenever it changes.
final class SandboxedAgentSession extends AgentSession {
    private @NotNull SandboxMode sandboxMode;

    SandboxedAgentSession(
        @NotNull Identified tab,
        @NotNull AgentManager2 agentManager,
        @NotNull AgentEnvironment agent,
        @NotNull Path worktreeDir
    ) {
        super(tab, agentManager, agent, worktreeDir);
        sandboxMode = SandboxMode.fromConfigValue(agent.getString("sandboxing", null));
    }

    @NotNull SandboxMode getSandboxMode() {
        return sandboxMode;
    }

    void setSandboxMode(@NotNull SandboxMode sandboxMode) {
        if (Objects.requireNonNull(sandboxMode) == this.sandboxMode) return;
        this.sandboxMode = sandboxMode;
        settings.setString("sandboxing", sandboxMode.getConfigValue());
    }
}
