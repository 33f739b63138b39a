package norterex;

import org.jetbrains.annotations.NotNull;

/** A folder of branches in the refs tree ("feature/"), heading the branches whose names start with it. */
final class RemoteNode extends LocalGroupNode {
    /** The folder's path below the group, without the trailing slash. */
    record Folder(@NotNull String name) {
        @NotNull String getName() {
            return name;
        }
    }

    final @NotNull Folder remote;

    RemoteNode(@NotNull String folderPath, @NotNull String groupName, int depth) {
        super(groupName + "/" + folderPath, depth);
        this.remote = new Folder(folderPath);
    }
}
