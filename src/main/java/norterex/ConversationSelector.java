package norterex;

import org.jetbrains.annotations.NotNull;

public sealed interface ConversationSelector permits NewConversationSelection, SessionSelection, MoreConversationsSelector {
    public @NotNull ConversationSelection selection();
}
