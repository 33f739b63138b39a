package norterex;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A composer draft not yet stored: the draft, and the store write once one is under way. */
final class PendingCheck {
    private final @NotNull ConversationKey key;
    private final @Nullable CompletableFuture<Boolean> future;

    PendingCheck(@NotNull ConversationKey key, @Nullable CompletableFuture<Boolean> future) {
        this.key = key;
        this.future = future;
    }

    @NotNull ConversationKey getKey() {
        return key;
    }

    @Nullable CompletableFuture<Boolean> getFuture() {
        return future;
    }
}
