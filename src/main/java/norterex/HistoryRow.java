package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A file row of a changes history: the file as one commit has it, and the commit it is compared with. */
public interface HistoryRow {
    /** The repository's work tree the file belongs to. */
    @NotNull
    ObjectReader getReader();

    @NotNull
    RelativePath getPath();

    @NotNull
    CommitSlot getCommitSlot();

    /** Where the file came from when it was renamed or copied; null when it kept its path. */
    @Nullable
    PathSource getPathSource();
}
