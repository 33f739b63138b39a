package norterex;

import org.jetbrains.annotations.NotNull;

/** Tells the user why a run could not be started. */
public record SetupIssueReport(@NotNull ContentStatus status, @NotNull ClaudeSetupIssue issue) implements AgentEffect {
}
