package norterex;

import org.jetbrains.annotations.NotNull;

/** Starts a run of the composer's prompt. */
public record RunRequest(long id, @NotNull ContentStatus status, @NotNull RunMode mode, @NotNull String prompt,
                         @NotNull EditRequest settings, long generation) implements AgentEffect {
}
