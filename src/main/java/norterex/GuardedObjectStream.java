/*
 * Wraps a loaded repository object: its type and size pass straight through, but opening its
 * content first runs the repository's thread guard.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * An object of a repository whose content is read only through the repository's access guard.
 */
final class GuardedObjectStream implements ObjectStream {
    @NotNull private final Repository6 repository;
    @NotNull private final LoadedObject object;

    GuardedObjectStream(@NotNull Repository6 repository, @NotNull LoadedObject object) {
        this.repository = repository;
        this.object = object;
    }

    @NotNull
    @Override
    public ObjectType getType() {
        return object.getType();
    }

    @Override
    public long getSize() {
        return object.getSize();
    }

    @NotNull
    @Override
    public InputStream openStream() throws IOException {
        // The guard runs at each open rather than at construction, so the check applies to the
        // thread that actually reads the content.
        repository.getThreadGuard().run();
        return object.openStream();
    }
}
