package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Makes the keys of repository files and folders. */
public final class TreeKeys {
    private TreeKeys() {
    }

    /** The key of {@code path} in the working tree at {@code root}. */
    @NotNull
    public static TreeKey create(@NotNull Path root, @NotNull RelativePath path) {
        return new TreeNode2(new WorkPath(root), path);
    }
}
