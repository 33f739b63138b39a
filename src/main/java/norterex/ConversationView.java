package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a conversation view shows: its view state, the transcript of the shown conversation, the sent messages and whether it is loading. */
public record ConversationView(@NotNull AgentConfig state, @Nullable Transcript target, @Nullable String targetId,
                               @NotNull List<String> messages, boolean active) {
}
