package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Where a log context's commits are read from (LogContext.getCommitSource): what it knows of each commit. */
public interface CommitSource {
    @Nullable
    CommitNodeInfo getInfo(@NotNull CommitId commit);

    @NotNull
    Set<CommitId> getCommits();
}
