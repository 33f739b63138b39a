/*
 * Wraps a snapshot callback, passing on an event only while active and only when its revision is
 * newer than the last delivered one.
 */
package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

final class Subscriber {
    private final @NotNull Consumer<ConversationView> callback;
    boolean active = true;
    /**
     * Starting at -1 lets the first event, at revision 0, through.
     */
    private long lastRevision = -1L;

    Subscriber(@NotNull Consumer<ConversationView> consumer) {
        callback = consumer;
    }

    final void deliver(@NotNull SnapshotEvent event) {
        if (active && event.getRevision() > lastRevision) {
            lastRevision = event.getRevision();
            callback.accept(event.getSnapshot());
        }
    }
}
