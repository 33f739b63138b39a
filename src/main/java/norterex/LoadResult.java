package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A stored conversation as loaded for a view: the conversation ({@code null} if gone or unreadable), its pending prompt and messages, and the error. */
final class LoadResult {
    private final @Nullable ConversationResult result;
    private final @NotNull ConversationSnapshot snapshot;
    private final @Nullable String error;

    LoadResult(@Nullable ConversationResult result, @NotNull ConversationSnapshot snapshot, @Nullable String error) {
        this.result = result;
        this.snapshot = snapshot;
        this.error = error;
    }

    @Nullable ConversationResult getResult() {
        return result;
    }

    @NotNull ConversationSnapshot getSnapshot() {
        return snapshot;
    }

    @Nullable String getError() {
        return error;
    }
}
