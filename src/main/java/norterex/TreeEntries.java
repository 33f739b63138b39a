/*
 * Stages or unstages a file given by its file-system path. The path is made relative to the open
 * repository's work tree, written with '/' separators, and passed to FileOperations.DEFAULT.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** A repository's entries, i.e. its index: a work-tree path is added to it (staged) or taken out again (unstaged). */
final class TreeEntries {
    private TreeEntries() {
    }

    static void add(@NotNull Path systemPath, @NotNull RepositoryView repository) {
        final Path workTree = workTreeOf(repository);
        FileOperations.DEFAULT.stage(workTree, relative(workTree, systemPath));
    }

    static void remove(@NotNull Path systemPath, @NotNull RepositoryView repository) {
        final Path workTree = workTreeOf(repository);
        FileOperations.DEFAULT.unstage(workTree, relative(workTree, systemPath));
    }

    @NotNull
    private static Path workTreeOf(@NotNull RepositoryView repository) {
        final ObjectReader root = repository.getRoot();
        // With no open repository, both add and remove fail here, before the index is touched.
        if (root == null) {
            throw new IllegalStateException("No repository is opened.");
        }
        return root.getPath().toAbsolutePath().normalize();
    }

    @NotNull
    private static RelativePath relative(@NotNull Path workTree, @NotNull Path systemPath) {
        // Both paths are made absolute and normalized first so that relativize lines up. For
        // example, work tree /w and file /w/src/../a.txt give "a.txt".
        return RelativePath.of(workTree.relativize(systemPath.toAbsolutePath().normalize()).toString().replace('\\', '/'));
    }
}
