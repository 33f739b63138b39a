package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * Reads a work tree no window shows: what it has checked out, its repository's work trees, and a stamp that changes
 * with its HEAD. Hands the start time and the result on.
 */
final class RootRefreshTask implements Runnable {
    @NotNull
    private final Path root;
    @NotNull
    private final BiConsumer<Long, RefreshResult> onDone;
    private volatile boolean running;

    RootRefreshTask(@NotNull Path root, @NotNull ConfigStore settings, @NotNull BiConsumer<Long, RefreshResult> onDone) {
        this.root = root;
        this.onDone = onDone;
    }

    boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        running = true;
        long start = System.currentTimeMillis();
        onDone.accept(start, read());
    }

    @NotNull
    private RefreshResult read() {
        if (!Files.isDirectory(root)) {
            return new RefreshResult(false, null, null, 0);
        }
        try {
            ConversationRef ref = ConversationRef.rootFor(root, FileSystemAccess.create(null, null), OpenMode2.DEFAULT);
            return new RefreshResult(false, WorktreeTree.of(ref), WorktreeTree.labelOf(ref),
                                     Objects.hash(ref.getBranch(), ref.getHeadCommit()));
        } catch (Exception e) { // RepositoryException, which rootFor throws undeclared
            WorktreeManager.LOG.debug("Refresh of " + root + ": no repository (" + e.getMessage() + ")");
            return new RefreshResult(false, null, null, 0);
        }
    }
}
