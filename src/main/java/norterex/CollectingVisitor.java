/*
 * Shares its results with the caller only through the lists and LazyRef holders it is given.
 * preVisitDirectory runs first for the listed directory and records the walk decision or any
 * exception from the visitor. Each entry then arrives at visitFile or visitFileFailed and is
 * sorted into subdirs, files and others. Entry failures are split by type: an access-denied entry
 * is kept without attributes, a missing or ignorable one is only logged, and any other failure
 * aborts the listing.
 */
package norterex;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Lists one directory for {@link FileTreeWalker}'s breadth-first walk (Files.walkFileTree with depth 1): shows the
 * directory to the {@link WalkVisitor} and keeps its decision, and collects the sub-directories and the other entries
 * with their attributes; an I/O error of the visitor is kept so the walker can tell it from a listing error.
 */
final class CollectingVisitor implements FileVisitor<Path> {
    private static final Logger log = LoggerFactory.getLogger("norterex.status.scanner");

    private final FileTreeWalker walker;
    private final WalkVisitor walkVisitor;
    private final DirFrame frame;
    private final LazyRef<WalkDecision> walkDecision;
    private final LazyRef<IOException> ioex;
    private final Path dirPath;
    private final List<Path> subdirs;
    private final List<Path> files;
    private final List<PathEntry> others;
    private final Path startPath;

    CollectingVisitor(@NotNull FileTreeWalker walker, @NotNull WalkVisitor walkVisitor, @NotNull DirFrame frame,
                      @NotNull LazyRef<WalkDecision> walkDecision, @NotNull LazyRef<IOException> ioex, @NotNull Path dirPath,
                      @NotNull List<Path> subdirs, @NotNull List<Path> files, @NotNull List<PathEntry> others,
                      @NotNull Path startPath) {
        this.walker = walker;
        this.walkVisitor = walkVisitor;
        this.frame = frame;
        this.walkDecision = walkDecision;
        this.ioex = ioex;
        this.dirPath = dirPath;
        this.subdirs = subdirs;
        this.files = files;
        this.others = others;
        this.startPath = startPath;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        final WalkDecision decision;
        try {
            decision = walkVisitor.preVisit(dir, false, false);
        } catch (IOException e) {
            // The exception still propagates out of the walk. Recording it in ioex is what marks
            // it as coming from the visitor rather than from the listing.
            ioex.set(e);
            throw e;
        }
        walkDecision.set(decision);
        // Only CONTINUE marks the frame as reported. SKIP_SUBTREE maps to SKIP_SUBTREE, and any
        // other decision terminates the walk.
        if (decision == WalkDecision.CONTINUE) {
            frame.reported = true;
            return FileVisitResult.CONTINUE;
        }
        return decision == WalkDecision.SKIP_SUBTREE ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.TERMINATE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        // At depth 1, Files.walkFileTree passes child directories to visitFile instead of
        // descending into them. They are queued in subdirs for the walker's own breadth-first
        // pass.
        if (attrs.isDirectory()) {
            subdirs.add(file);
        } else {
            // Each non-directory entry is reported to the listener and added both to files and,
            // with its attributes, to others.
            walker.visitListener.onEntryRead(file);
            files.add(file);
            others.add(new PathEntry(file, attrs));
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        if (file.equals(dirPath)) {
            throw exc; // the directory itself could not be listed
        }
        if (exc instanceof AccessDeniedException) {
            // The entry stays listed, with null attributes standing for the unreadable state.
            others.add(new PathEntry(file, null));
        } else if (exc instanceof NoSuchFileException || FileTreeWalker.isIgnorableError(file, exc)) {
            // Missing or ignorable entries are dropped after a debug log.
            log.debug("Skipped " + file + " below " + startPath + ": " + exc.getMessage());
        } else {
            throw exc;
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        if (exc != null) {
            // An error that ends the directory's iteration aborts the listing, like a failure of
            // dirPath itself.
            throw exc;
        }
        return FileVisitResult.CONTINUE;
    }
}
