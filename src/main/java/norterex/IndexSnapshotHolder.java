package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;

/**
 * The git index of a repository, reread when the file changes.
 */
public final class IndexSnapshotHolder {
    @NotNull private final Path indexFile;
    @NotNull private final CommitLabels labels;
    private IndexSnapshot snapshot;
    private long readStamp;

    public IndexSnapshotHolder(@NotNull Repository6 repository) {
        this.indexFile = repository.getIndexFile();
        this.labels = repository.getRefParser();
    }

    /** The index as the file holds it now; {@code reload} rereads it even if the file seems unchanged. */
    @NotNull
    @SneakyThrows(StorageException.class)
    public synchronized IndexSnapshot getSnapshot(boolean reload) {
        long stamp = stamp();
        if (snapshot == null || reload || stamp != readStamp) {
            snapshot = IndexSnapshot.read(indexFile, labels);
            readStamp = stamp;
        }
        return snapshot;
    }

    private long stamp() {
        try {
            return Files.isRegularFile(indexFile) ? Files.getLastModifiedTime(indexFile).toMillis() * 31 + Files.size(indexFile) : 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
