package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives the directories and entries {@link FileTreeWalker} finds: a directory before its entries (failed when it
 * could not be listed), the non-directory entries of a directory as a batch and then one by one with their stat data
 * (null when they could not be read), and the directory again after them.
 */
interface WalkVisitor {
    @NotNull
    WalkDecision preVisit(@NotNull Path dir, boolean failed, boolean linked) throws IOException;

    void visitBatch(@NotNull List<Path> files) throws IOException;

    @NotNull
    VisitResult visitEntry(@NotNull Path file, @Nullable FileStat stat) throws IOException;

    void postVisit(@NotNull Path dir, boolean failed) throws IOException;
}
