package norterex;

import org.jetbrains.annotations.NotNull;

/** The conversation list item that starts a new conversation with an agent. */
public record SessionSelection(@NotNull Identified agent) implements ConversationSelector {
    @Override
    public @NotNull ConversationSelection selection() {
        return new ConversationSelection(ConversationSelectionKind.NEW_CONVERSATION, agent.getId());
    }
}
