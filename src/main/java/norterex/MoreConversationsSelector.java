/*
 * Singleton selector whose selection is the same shared ConversationSelection of kind
 * MORE_CONVERSATIONS with key "more", built once when the enum is initialized and returned on
 * every call.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public enum MoreConversationsSelector implements ConversationSelector {
    INSTANCE;

    private static final ConversationSelection MORE_CONVERSATIONS_SELECTION =
            new ConversationSelection(ConversationSelectionKind.MORE_CONVERSATIONS, "more");

    @Override
    public @NotNull ConversationSelection selection() {
        return MORE_CONVERSATIONS_SELECTION;
    }
}
