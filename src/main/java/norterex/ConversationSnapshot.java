package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The pending prompt of a conversation and the messages sent to its runs. */
public final class ConversationSnapshot {
    private final @Nullable ConversationMeta meta;
    private final @NotNull List<String> messages;

    public ConversationSnapshot(@Nullable ConversationMeta meta, @NotNull List<String> messages) {
        this.meta = meta;
        this.messages = List.copyOf(messages);
    }

    public @Nullable ConversationMeta getMeta() {
        return meta;
    }

    public @NotNull List<String> getMessages() {
        return messages;
    }
}
