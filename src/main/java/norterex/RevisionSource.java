package norterex;

import org.jetbrains.annotations.Nullable;

/** Where a log's roots are kept (the commits the log starts from besides its refs); null while no log is loaded. */
interface RevisionSource {
    @Nullable
    LogRoots getLogRoots();
}
