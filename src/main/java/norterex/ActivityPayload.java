package norterex;

import org.jetbrains.annotations.NotNull;

/** The payload of an agent activity (reasoning, plan update, file change, ...) in a transcript entry. */
record ActivityPayload(@NotNull ItemKind kind, @NotNull String title, @NotNull String text, @NotNull RunStatus status)
    implements AgentEvent {
}
