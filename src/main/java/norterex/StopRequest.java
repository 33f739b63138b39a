package norterex;

import org.jetbrains.annotations.NotNull;

/** Interrupts the live run of a conversation. */
public record StopRequest(@NotNull ContentStatus status) implements AgentEffect {
}
