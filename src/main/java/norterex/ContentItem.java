package norterex;

import org.jetbrains.annotations.NotNull;

/** One item of an agent transcript and how far it has got. */
public record ContentItem(@NotNull String id, @NotNull ProgressPhase phase, @NotNull ItemContent content) implements ConversationItem {
    public @NotNull String getId() {
        return id;
    }

    public @NotNull ProgressPhase getPhase() {
        return phase;
    }

    public @NotNull ItemContent getContent() {
        return content;
    }
}
