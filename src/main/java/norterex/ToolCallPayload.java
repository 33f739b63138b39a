package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The payload of a command, tool or sub-agent call in a transcript entry; its output is the entry's output lines. */
record ToolCallPayload(@NotNull String name, @NotNull AgentType type, @NotNull String description, @NotNull String input,
                       @Nullable Integer exitCode, @NotNull RunStatus status, boolean isError) implements AgentEvent {
}
