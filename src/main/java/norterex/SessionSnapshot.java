package norterex;

import org.jetbrains.annotations.NotNull;

/** A conversation as its next turn goes on from it. */
record SessionSnapshot(@NotNull ConversationContext context, @NotNull String title, int turn, @NotNull Transcript transcript) {
}
