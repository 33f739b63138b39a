/*
 * Delegates every file operation to FileOperations.DEFAULT and afterwards tells the tab through
 * its callback. Most operations ask for a working-tree refresh, while reload and refreshWith ask
 * for a full model reload. After dispose the operations still run but the callback is no longer
 * called. If a delegated operation throws, the refresh after it is not reached.
 */
package norterex;

import java.nio.file.Path;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The file operations of a repository tab (its ModelRepository's): each runs on the work tree as
 * FileOperations.DEFAULT does, then the tab shows the working tree as it is now. Once the tab is closed the operations
 * still run, but nothing is refreshed.
 */
final class RepoBinder implements FileOperations {
    @NotNull
    private final RepoControlsCallback callback;
    /**
     * Volatile so that a dispose on one thread is seen by operations running on another.
     */
    private volatile boolean disposed;

    RepoBinder(@NotNull RepoControlsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void mergeFiles(Path base, Path ours, Path theirs, RelativePath target) {
        DEFAULT.mergeFiles(base, ours, theirs, target);
        // This step runs only after the delegate returned normally.
        changed();
    }

    @Override
    public void copyFile(Path source, Path target, RelativePath offset) {
        DEFAULT.copyFile(source, target, offset);
        changed();
    }

    @Override
    public void moveFile(Path source, Path target, RelativePath offset) {
        DEFAULT.moveFile(source, target, offset);
        changed();
    }

    @Override
    public void addFile(Path target, RelativePath offset, boolean isText, boolean isFile) {
        DEFAULT.addFile(target, offset, isText, isFile);
        changed();
    }

    @Override
    public void stage(Path source, RelativePath offset) {
        DEFAULT.stage(source, offset);
        changed();
    }

    @Override
    public void unstage(Path source, RelativePath offset) {
        DEFAULT.unstage(source, offset);
        changed();
    }

    @Override
    public void discard(Path source, RelativePath offset) {
        DEFAULT.discard(source, offset);
        changed();
    }

    @Override
    public void stageAll(Path base, RelativePath path, Set changes) {
        DEFAULT.stageAll(base, path, changes);
        changed();
    }

    @Override
    public void ignore(Path base, RelativePath offset) {
        DEFAULT.ignore(base, offset);
        changed();
    }

    @Override
    public void reset(Path base, RelativePath offset) {
        DEFAULT.reset(base, offset);
        changed();
    }

    @Override
    public void checkout(Path base, RelativePath offset) {
        DEFAULT.checkout(base, offset);
        changed();
    }

    @Override
    public void removeFile(Path base, RelativePath offset, boolean trash, boolean permanent) {
        DEFAULT.removeFile(base, offset, trash, permanent);
        changed();
    }

    @Override
    public void add(Path base, RelativePath offset) {
        DEFAULT.add(base, offset);
        changed();
    }

    @Override
    public void delete(Path base, RelativePath offset) {
        DEFAULT.delete(base, offset);
        changed();
    }

    @Override
    public void rename(Path source, RelativePath offset) {
        DEFAULT.rename(source, offset);
        changed();
    }

    @Override
    public void refresh(ConversationRef repository) {
        DEFAULT.refresh(repository);
        changed();
    }

    @Override
    public void reload(ConversationRef repository) {
        DEFAULT.reload(repository);
        // A reload asks the tab for the whole model, not just the working tree.
        if (!disposed) {
            callback.reload();
        }
    }

    @Override
    public void refreshWith(ConversationRef repository, @NotNull RevisionRef consumer) {
        // This delegates to DEFAULT's refresh, then asks for a full reload that also reveals the
        // given revision.
        DEFAULT.refresh(repository);
        if (!disposed) {
            callback.reload(consumer);
        }
    }

    /** The tab is closed: its operations refresh nothing any more. */
    void dispose() {
        // Once set, this flag is never cleared.
        disposed = true;
    }

    /**
     * Shared by every operation except reload and refreshWith.
     */
    private void changed() {
        if (!disposed) {
            callback.refresh();
        }
    }
}
