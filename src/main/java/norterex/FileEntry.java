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
}
