/*
 * Runs git rm or git add over the given conflicted files through StageFileCommand, then returns
 * null.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Marks conflicted files resolved: removes them (git rm) when {@code remove}, else stages their contents. */
final class MarkResolvedCommand implements ViewFactory {
    @NotNull
    private final List<TreeKey> files;
    private final boolean remove;

    MarkResolvedCommand(@NotNull List<TreeKey> files, boolean remove) {
        this.files = files;
        this.remove = remove;
    }

    @Nullable
    @Override
    public EdtTask run(@NotNull ClientEnvironmentFactory clientFactory, @NotNull Action3 progress, @NotNull CancelToken cancel,
                       @NotNull ErrorReporter errorReporter) throws RepositoryException {
        if (remove) {
            // --ignore-unmatch keeps git rm from failing when a file is already gone, and --quiet
            // keeps it from listing the removed files.
            StageFileCommand.runOnFiles(clientFactory, files, cancel, "rm", "--quiet", "--ignore-unmatch");
        } else {
            StageFileCommand.runOnFiles(clientFactory, files, cancel, "add");
        }
        return null;
    }

    @Override
    public String toString() {
        // For example, three files to remove read "Remove 3 file(s)".
        return (remove ? "Remove " : "Mark resolved ") + files.size() + " file(s)";
    }
}
