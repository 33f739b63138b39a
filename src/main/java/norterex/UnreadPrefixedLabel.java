/*
 * Table column text for a conversation: the host's label, prefixed with "Unread, " when the row is
 * a NewConversationSelection whose unread() is true; other selectors get the plain label.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class UnreadPrefixedLabel extends TextColumn {
    final LabelHost host;

    UnreadPrefixedLabel(LabelHost labelHost, String name, ConversationListView tableView) {
        super(name, tableView);
        this.host = labelHost;
    }

    @Override
    protected @NotNull String getText(@NotNull ConversationSelector selector) {
        return (selector instanceof NewConversationSelection && ((NewConversationSelection)selector).unread() ? "Unread, " : "") + this.host.labelProvider.getLabel(selector);
    }
}
