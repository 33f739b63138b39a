package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** One version of a scope's conversation list, as the refresher hands it to its subscribers. */
record ConversationListUpdate(long version, @NotNull List conversations) {
    long getVersion() {
        return version;
    }

    @NotNull List getConversations() {
        return conversations;
    }
}
