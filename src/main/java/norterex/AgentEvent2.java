package norterex;

import org.jetbrains.annotations.NotNull;

/** A change of an agent run: what happened, and the run as it is after it. */
public final class AgentEvent2 {
    private final @NotNull AgentRunPhase kind;
    private final @NotNull AgentRunRecord run;

    AgentEvent2(@NotNull AgentRunPhase kind, @NotNull AgentRunRecord run) {
        this.kind = kind;
        this.run = run;
    }

    public @NotNull AgentRunPhase getKind() {
        return kind;
    }

    public @NotNull AgentRunRecord getRun() {
        return run;
    }
}
