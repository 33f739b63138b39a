package norterex;

import org.jetbrains.annotations.NotNull;

/** A file of a change list, by its repository-relative path. */
public interface FileEntry {
    @NotNull
    RelativePath getPath();
}
