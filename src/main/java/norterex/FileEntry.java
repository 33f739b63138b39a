package norterex;

import org.jetbrains.annotations.NotNull;

/** A file of a change list, by its repository-relative path. */
public interface FileEntry {
    @NotNull
    RelativePath getPath();

    /** Where the file lies; entries that don't know their repository give no root. */
    @NotNull
    default FileLocation getLocation() {
        return new FileLocation(null, getPath());
    }

    /** What lies at the path; a change list's file is a file. */
    @NotNull
    default FileState getState() {
        return FileState.FILE;
    }

    /** The config of the repository the file lies in; entries that don't know their repository give none. */
    @org.jetbrains.annotations.Nullable
    default Repository getRepository() {
        return null;
    }
}
