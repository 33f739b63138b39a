package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A command, tool or sub-agent call with its output, as an output item lists it. */
record ToolCall(@NotNull String name, @NotNull AgentType type, @NotNull String description, @NotNull String input,
                @NotNull String output, @Nullable Integer exitCode, @NotNull RunStatus status, boolean isError) {
}
