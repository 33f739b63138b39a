package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * The texts of the conversation list's rows: a conversation's title (marked while unread), its status and date; a new
 * conversation's row with its agent's name; the "More" row. Keeps the list refreshing while one of its conversations
 * runs.
 */
final class AgentSessionRenderer {
    private final @NotNull ConversationListView list;
    private final @NotNull DateFormatProvider formats;
    private final @NotNull AgentSessionOperations agents;
    // whether the list is shown: only a shown list refreshes while its conversations run
    private boolean selected = true;

    AgentSessionRenderer(@NotNull ConversationListView list, @NotNull DateFormatProvider formats,
                         @NotNull AgentSessionOperations agents) {
        this.list = list;
        this.formats = formats;
        this.agents = agents;
    }

    @NotNull
    String getText(@NotNull ConversationSelector item) {
        return (item instanceof NewConversationSelection conversation && conversation.unread() ? "* " : "") + getLabel(item);
    }

    /** The row's text without its unread mark. */
    @NotNull
    String getLabel(@NotNull ConversationSelector item) {
        return switch (item) {
            case NewConversationSelection conversation -> {
                String title = conversation.title() != null ? conversation.title() : conversation.getId();
                String date = conversation.getTimestamp() > 0
                        ? ", " + formats.getDateFormatter().format(new Date(conversation.getTimestamp())) : "";
                yield title + "  (" + conversation.getStatus().getLabel() + date + ")";
            }
            case ProcessItem process -> process.title() != null ? process.title()
                    : "New conversation with " + agents.getDisplayName(process.process());
            case SessionSelection selection -> selection.getProcess() != null
                    ? "New conversation with " + agents.getDisplayName(selection.getProcess())
                    : String.valueOf(selection.getSessionId());
            case MoreConversationsSelector more -> "More...";
        };
    }

    /** Refreshes the rows periodically while a shown conversation runs. */
    void updateRunningState() {
        boolean running = list.getItems().stream().anyMatch(
                item -> item instanceof NewConversationSelection conversation && conversation.getStatus() == AgentRunDisplayStatus.RUNNING);
        RefreshScheduler.setRefresh(list.getTable(), list::refresh, running && selected);
    }

    /** Whether the list is shown; a hidden list stops refreshing. */
    void setSelected(boolean selected) {
        this.selected = selected;
        updateRunningState();
    }
}
