/*
 * Walks a file tree below pathToDelete and deletes it bottom-up: each file is checked against the
 * storage's deletion bounds, with its modification time, before it is deleted, and each directory
 * after its contents. When pathToDelete is the storage root, the root directory and the lock,
 * delete-pending, delete-failed and metadata marker files directly inside it are kept.
 */
package norterex;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.jetbrains.annotations.NotNull;

/**
 * Deletes the files below one path of an Agent conversation storage, each after its time bounds are checked.
 * When the whole storage is deleted, the storage root and its marker files are left for the caller.
 */
final class MarkerDeleter extends SimpleFileVisitor<Path> {
    private static final RelativePath LOCK = RelativePath.of("_LOCK");
    private static final RelativePath DELETE_PENDING = RelativePath.of("_DELETE_PENDING");
    private static final RelativePath DELETE_FAILED = RelativePath.of("_DELETE_FAILED");

    private final @NotNull AgentStorage storage;
    private final @NotNull RelativePath pathToDelete;
    private final @NotNull AgentFileSystem fs;
    private final @NotNull DeletionBounds limits;
    private final boolean deleteOnlyMarker;
    private final boolean checkTimestamps;

    MarkerDeleter(@NotNull AgentStorage storage, @NotNull RelativePath pathToDelete, @NotNull AgentFileSystem fs,
                  @NotNull DeletionBounds limits, boolean deleteOnlyMarker, boolean checkTimestamps) {
        this.storage = storage;
        this.pathToDelete = pathToDelete;
        this.fs = fs;
        this.limits = limits;
        this.deleteOnlyMarker = deleteOnlyMarker;
        this.checkTimestamps = checkTimestamps;
    }

    @Override
    public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) throws IOException {
        RelativePath path = fs.resolve(file);
        if (!isKept(path)) {
            // The check comes first, so a file is removed only after the check returns.
            storage.checkDeletionBounds(fs, path, limits, checkTimestamps, attrs.lastModifiedTime().toMillis());
            Files.delete(file);
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public @NotNull FileVisitResult postVisitDirectory(@NotNull Path dir, IOException exc) throws IOException {
        if (exc != null) {
            // An error met while listing the directory stops the walk rather than deleting a
            // directory that may still hold files.
            throw exc;
        }
        // The root is never deleted here; the kept marker files stay inside it.
        if (!fs.resolve(dir).isRoot()) {
            Files.delete(dir);
        }
        return FileVisitResult.CONTINUE;
    }

    private boolean isKept(@NotNull RelativePath path) {
        // Files are kept only when the whole storage is deleted and they sit directly in the root;
        // a marker name deeper down is deleted like any file.
        if (!pathToDelete.isRoot() || !RelativePath.ROOT.equals(path.getParent())) {
            return false;
        }
        return AgentStorage.isMetadataMarker(path) || path.equals(LOCK) || path.equals(DELETE_PENDING) || path.equals(DELETE_FAILED);
    }
}
