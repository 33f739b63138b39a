package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The commits that changed a path, newest first.
 */
final class PathLogResult implements LayoutAttachment {
    @NotNull
    private final List<PathLogEntry> entries;

    PathLogResult(@NotNull List<PathLogEntry> entries) {
        this.entries = List.copyOf(entries);
    }
}
