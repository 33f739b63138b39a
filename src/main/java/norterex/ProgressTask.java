package norterex;

import org.jetbrains.annotations.NotNull;

/** A background task of a repository's log, run with a progress and a cancel token; its label names the thread. */
abstract class ProgressTask {
    @NotNull
    private final ObjectReader reader;
    @NotNull
    private final String label;

    ProgressTask(@NotNull ObjectReader reader, @NotNull String label) {
        this.reader = reader;
        this.label = label;
    }

    @NotNull
    ObjectReader getReader() {
        return reader;
    }

    @NotNull
    String getSource() {
        return label;
    }

    protected abstract void run(@NotNull Action3 action, @NotNull CancelToken cancel) throws RepositoryException;
}
