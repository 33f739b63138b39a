/*
 * Holds an unmodifiable snapshot of the selected repository entries, which later changes to the
 * caller's list don't affect.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The selected repositories. */
public final class FileSet {
    @NotNull
    private final List<RepositoryEntry> files;

    public FileSet(@NotNull List<RepositoryEntry> files) {
        // List.copyOf throws on a null entry.
        this.files = List.copyOf(files);
    }

    public int size() {
        return files.size();
    }

    @NotNull
    public List<RepositoryEntry> getFiles() {
        return files;
    }
}
