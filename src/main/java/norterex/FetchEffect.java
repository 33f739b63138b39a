package norterex;

import org.jetbrains.annotations.NotNull;

/** Stores the pending prompt of a conversation. */
public record FetchEffect(@NotNull FetchTarget kind, @NotNull ConversationMeta spec) implements AgentEffect {
}
