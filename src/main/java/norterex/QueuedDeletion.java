/*
 * Pairs a pending deletion's key with the conversation reference it belongs to.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record QueuedDeletion(@NotNull PendingDeletionKey key, @NotNull ConversationRef conversationRef) {
    @NotNull PendingDeletionKey getKey() {
        return key;
    }

    @NotNull ConversationRef getConversationRef() {
        return conversationRef;
    }
}
