package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Which file-system paths a repository's entries can take: those in its work tree, outside its .git folder. */
final class PathFilters {
    private PathFilters() {
    }

    /** Whether the path is an entry of the work tree; if not, the user is told so. */
    static boolean accepts(@NotNull Path systemPath, @Nullable ObjectReader root, @NotNull ErrorReporter reporter) {
        final Path path = systemPath.toAbsolutePath().normalize();
        final Path workTree = root != null ? root.getPath().toAbsolutePath().normalize() : null;
        if (workTree != null && path.startsWith(workTree) && !path.equals(workTree) && !path.startsWith(workTree.resolve(".git"))) {
            return true;
        }
        ErrorDialogs.showMessage("stdPathNotInWorkTree", "Add", workTree != null
                ? systemPath + " is not located in the working tree " + workTree + "."
                : "No repository is opened.", null, false, reporter);
        return false;
    }
}
