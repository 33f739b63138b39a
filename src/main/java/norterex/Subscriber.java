package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

final class Subscriber {
    private final @NotNull Consumer<ConversationSnapshot> callback;
    boolean active = true;
    private long lastRevision = -1L;

    Subscriber(@NotNull Consumer<ConversationSnapshot> consumer) {
        callback = consumer;
    }

    final void deliver(@NotNull SnapshotEvent event) {
        if (active && event.getRevision() > lastRevision) {
            lastRevision = event.getRevision();
            callback.accept(event.getSnapshot());
        }
    }
}
