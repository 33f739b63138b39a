package norterex;

import org.jetbrains.annotations.NotNull;

/** A conversation view snapshot with the revision it was taken at. */
record SnapshotEvent(long revision, @NotNull ConversationView snapshot) {
    long getRevision() {
        return revision;
    }

    @NotNull ConversationView getSnapshot() {
        return snapshot;
    }
}
