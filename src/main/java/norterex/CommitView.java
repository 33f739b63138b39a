package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read access to the commit shown by a log entry.
 */
public interface CommitView extends GraphRow {
    @Nullable
    CommandArgs getAuthor();

    @Nullable
    CommandArgs getCommitter();

    boolean isFinal();

    @NotNull
    BranchStatus getAccess();

    long getIdValue();

    @Nullable
    CommitId getOwnKey();
}
