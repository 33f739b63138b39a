/*
 * Closed set of selectable conversation entries, each exposing the ConversationSelection it stands
 * for; only the four permitted types may implement it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public sealed interface ConversationSelector permits NewConversationSelection, SessionSelection, MoreConversationsSelector, ProcessItem {
    public @NotNull ConversationSelection selection();
}
