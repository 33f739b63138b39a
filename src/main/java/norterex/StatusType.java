package norterex;

import org.jetbrains.annotations.NotNull;

/** How a path changed between a parent tree and the walked tree, as TreeWalker tells it; the file lists' status is its FileStatus. */
enum StatusType {
    UNMODIFIED(FileStatus.UNCHANGED),
    ADDED(FileStatus.ADDED),
    DELETED(FileStatus.REMOVED),
    MODIFIED(FileStatus.MODIFIED),
    TYPE_CHANGED(FileStatus.TYPE_CHANGED),
    RENAMED(FileStatus.RENAMED),
    RENAMED_MODIFIED(FileStatus.RENAMED_MODIFIED),
    COPIED(FileStatus.COPIED);

    @NotNull
    private final FileStatus fileStatus;

    StatusType(@NotNull FileStatus fileStatus) {
        this.fileStatus = fileStatus;
    }

    @NotNull
    FileStatus toFileStatus() {
        return fileStatus;
    }
}
