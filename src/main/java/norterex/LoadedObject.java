/*
 * Each read runs the access guard first, then opens the object's stream and hands it to the
 * consumer, whose return value becomes the result. A StoredObject can be wrapped to put the guard
 * in front of it, and an IOException from opening or consuming becomes a StorageException.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An object handed out by a repository; reading it checks the repository's access guard.
 */
public final class LoadedObject extends StoredObject {
    @NotNull private final AccessGuard guard;

    /** A blob with the given content or stream. */
    public LoadedObject(@NotNull CommitId id, long size, byte @Nullable [] content, @Nullable ObjectStreamSource source, @NotNull AccessGuard guard) {
        super(id, ObjectType.blob, size, content, source);
        this.guard = guard;
    }

    LoadedObject(@NotNull StoredObject object, @NotNull AccessGuard guard) {
        // Cached bytes carry over when the wrapped object has them; otherwise its openStream
        // becomes the stream source, so the content is opened from it again on each read.
        super(object.getId(), object.getType(), object.getSize(), object.getCachedBytes(), object.getCachedBytes() != null ? null : object::openStream);
        this.guard = guard;
    }

    @Nullable
    public Object read(@NotNull StreamConsumer consumer) throws RepositoryException {
        guard.run();
        try (InputStream stream = openStream()) {
            return consumer.consume(stream);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }
}
