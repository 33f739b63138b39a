/*
 * Looks up a path in the configured index snapshot and wraps the matching entry as a tree entry,
 * recording whether its file mode is a gitlink.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitlinkEntry {
    private final @NotNull TreeEntry entry;
    private final boolean gitlink;

    /**
     * Returns null when the configuration has no index or the snapshot, requested with a false
     * flag, has no entry for the path.
     */
    public static @Nullable GitlinkEntry find(@NotNull RelativePath path, @NotNull Config2 config) {
        IndexSnapshotHolder index = config.getIndex();

        if (index == null) {
            return null;
        }

        IndexEntry entry = index.getSnapshot(false).findEntry(path);

        if (entry == null) {
            return null;
        }

        TreeEntry result = new TreeEntry(entry.getPath(), entry.getObjectId(), entry.getFileMode());

        if (result == null) {
            return null;
        }

        return new GitlinkEntry(result, entry.getFileMode() == FileModeType.GITLINK);
    }

    private GitlinkEntry(@NotNull TreeEntry entry, boolean isGitlink) {
        this.entry = entry;
        gitlink = isGitlink;
    }

    public @NotNull TreeEntry getEntry() {
        TreeEntry result = entry;

        return result;
    }

    public boolean isGitlink() {
        return gitlink;
    }
}
