package norterex;

import org.jetbrains.annotations.NotNull;

class UnreadPrefixedLabel extends TextColumn {
    final LabelHost host;

    UnreadPrefixedLabel(LabelHost labelHost, String name, TableView tableView) {
        super(name, tableView);
        this.host = labelHost;
    }

    @Override
    protected @NotNull String getText(@NotNull ConversationSelector selector) {
        return (selector instanceof NewConversationSelection && ((NewConversationSelection)selector).isUnread() ? "Unread, " : "") + this.host.labelProvider.getLabel(selector);
    }
}
