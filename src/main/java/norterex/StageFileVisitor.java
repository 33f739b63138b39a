package norterex;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Phase 1 of {@link StageCommand#stage}: scans the work tree below the folders of the paths to stage (nothing else is
 * entered). A path to stage that is found is no longer absent and is added; every non-folder entry met on the way to
 * them (a file or a symbolic link) is recorded as present on disk.
 */
final class StageFileVisitor extends SimpleFileVisitor<Path> {
    private final GitCommand command;
    private final Path workspace;
    private final Set<RelativePath> roots;
    private final CommandOutput listener;
    private final Set<RelativePath> notPresent;
    private final Set<RelativePath> toAdd;
    private final Set<RelativePath> presentOnDisk;
    private final Set<RelativePath> absent;

    StageFileVisitor(@NotNull GitCommand command, @NotNull Path workspace, @NotNull Set<RelativePath> roots,
                     @NotNull CommandOutput listener, @NotNull Set<RelativePath> notPresent, @NotNull Set<RelativePath> toAdd,
                     @NotNull Set<RelativePath> presentOnDisk, @NotNull Set<RelativePath> absent) {
        this.command = command;
        this.workspace = workspace;
        this.roots = roots;
        this.listener = listener;
        this.notPresent = notPresent;
        this.toAdd = toAdd;
        this.presentOnDisk = presentOnDisk;
        this.absent = absent;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        final RelativePath path = PathRelations.getRelativePath(workspace, dir);
        if (path == null) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        if (path.isRoot() || roots.contains(path)) {
            return FileVisitResult.CONTINUE;
        }
        found(path); // a folder to stage as a whole
        return FileVisitResult.SKIP_SUBTREE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        final RelativePath path = PathRelations.getRelativePath(workspace, file);
        if (path != null) {
            presentOnDisk.add(path);
            found(path);
        }
        return notPresent.isEmpty() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) {
        listener.log("Cannot read " + file + " while staging in " + command.getObjectReader().getPath() + ": " + exc.getMessage());
        return FileVisitResult.CONTINUE;
    }

    private void found(@NotNull RelativePath path) {
        if (notPresent.remove(path)) {
            absent.remove(path);
            toAdd.add(path);
        }
    }
}
