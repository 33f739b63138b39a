package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The transcript of a conversation: its items, and whether earlier items were left out. */
public record Transcript(@NotNull String id, @NotNull List<ConversationItem> items, boolean truncated) {
    public Transcript {
        items = List.copyOf(items);
    }
}
