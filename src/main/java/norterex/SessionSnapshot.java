package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A conversation as its next turn goes on from it; {@code sessionId} is the agent's own session its last run left. */
record SessionSnapshot(@NotNull ConversationContext context, @NotNull String title, int turn, @NotNull Transcript transcript,
                       @Nullable String sessionId) {
}
