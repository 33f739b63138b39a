package norterex;

import org.jetbrains.annotations.NotNull;

/** What a conversation list item selects: its kind and key. */
public record ConversationSelection(@NotNull ConversationSelectionKind kind, @NotNull String key) {
}
