package norterex;

import org.jetbrains.annotations.NotNull;

/** The payload of process output in a transcript entry: the stream it came on ("stdout" or "stderr"). */
record StreamPayload(@NotNull String stream) implements AgentEvent {
}
