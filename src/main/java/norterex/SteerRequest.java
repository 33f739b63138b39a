package norterex;

import org.jetbrains.annotations.NotNull;

/** Sends a message to the live run; kept as the pending steer until the run takes it. */
public record SteerRequest(long id, @NotNull ContentStatus status, @NotNull String prompt, long generation) implements AgentEffect {
}
