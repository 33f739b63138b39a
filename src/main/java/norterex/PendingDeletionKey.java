package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** A conversation waiting for deletion: the common git directory and the conversation id. */
record PendingDeletionKey(@NotNull Path commonRoot, @NotNull String conversationId) {
    @NotNull Path getCommonRoot() {
        return commonRoot;
    }

    @NotNull String getConversationId() {
        return conversationId;
    }
}
