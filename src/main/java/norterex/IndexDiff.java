package norterex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** How the index and the work tree have some paths of a repository, and which of them are submodules. */
final class IndexDiff {
    @NotNull
    private final Map<RelativePath, DiffEntry> entries;

    private IndexDiff(@NotNull Map<RelativePath, DiffEntry> entries) {
        this.entries = entries;
    }

    /** The entries of the paths asked for. */
    @NotNull
    static IndexDiff of(@NotNull Map<RelativePath, DiffEntry> read, @NotNull Set<RelativePath> paths) {
        final Map<RelativePath, DiffEntry> entries = new LinkedHashMap<>();
        for (RelativePath path : paths) {
            final DiffEntry entry = read.get(path);
            if (entry != null) {
                entries.put(path, entry);
            }
        }
        return new IndexDiff(entries);
    }

    @NotNull
    Set<RelativePath> getEntries() {
        return entries.keySet();
    }

    /** The submodule at the path, null if the path is none. */
    @Nullable
    Submodule getSubmodule(@NotNull RelativePath path) {
        final DiffEntry entry = entries.get(path);
        final IndexState index = entry != null ? entry.getIndex() : null;
        return index != null && index.isGitlink() ? new Submodule(path) : null;
    }

    @Nullable
    DiffEntry get(@NotNull RelativePath path) {
        return entries.get(path);
    }
}
