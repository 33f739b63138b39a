package norterex;

import org.jetbrains.annotations.NotNull;

/** The payload of an agent's answer in a transcript entry. */
record AssistantPayload(@NotNull String text) implements AgentEvent {
}
