package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the workflow markers of a working tree; NONE gives none.
 */
public interface WorktreeStateProvider {
    WorkflowFactory NONE = onProgress -> WorkflowBatch.EMPTY;

    @NotNull
    WorkflowFactory stateFor(@Nullable Path workTree);
}
