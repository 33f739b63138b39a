package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The changes a refresh works on and the buffer's version when they were taken; a newer version means more came in. */
final class ChangeSnapshot {
    @NotNull
    final Set<FileChange> changes;
    final long version;

    ChangeSnapshot(@NotNull Set<FileChange> changes, long version) {
        this.changes = changes;
        this.version = version;
    }
}
