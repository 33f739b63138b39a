package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** A conversation the manager keeps: its repository (or work tree), its id, and whether it is the agent's compose conversation. */
record WorkspaceKey(@NotNull Path owner, @NotNull String agentId, boolean compose) {
}
