/*
 * Holds the outcome of one conversation's cleanup as two fixed values: the worktree path, which
 * may be null, and whether that worktree was removed.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What was deleted of one Agent conversation. */
final class CleanupEntry {
    private final @Nullable Path worktreePath;
    private final boolean worktreeDeleted;

    CleanupEntry(@NotNull DeletionRequest request, @NotNull ConversationRef conversation, @Nullable Path worktreePath,
                 boolean notesDeleted, boolean worktreeDeleted) {
        this.worktreePath = worktreePath;
        this.worktreeDeleted = worktreeDeleted;
    }

    /**
     * Returns the stored path as is, so callers must handle null.
     */
    @Nullable Path getPath() {
        return worktreePath;
    }

    /** Whether the worktree was removed. */
    boolean isRemovable() {
        return worktreeDeleted;
    }
}
