/*
 * Describes where and for whom a run executes: worktree path, conversation id and backend, with no
 * shared root (null) unless an implementation overrides it.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AgentRunContext {
    @NotNull Path getWorktreePath();
    @NotNull String getConversationId();
    @NotNull Identified getBackend();
    default @Nullable Path getSharedRoot() {
        return null;
    }
}
