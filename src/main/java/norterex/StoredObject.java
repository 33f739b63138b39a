package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An object of the object database: its content in memory or, for large objects, a stream source.
 */
public class StoredObject {
    @NotNull private final CommitId id;
    @NotNull private final ObjectType type;
    private final long size;
    private final byte @Nullable [] content;
    @Nullable private final ObjectStreamSource source;

    StoredObject(@NotNull CommitId id, @NotNull ObjectType type, long size, byte @Nullable [] content, @Nullable ObjectStreamSource source) {
        this.id = id;
        this.type = type;
        this.size = size;
        this.content = content;
        this.source = source;
    }

    @NotNull
    public final CommitId getId() {
        return id;
    }

    @NotNull
    public final ObjectType getType() {
        return type;
    }

    public final long getSize() {
        return size;
    }

    /** The content, if it is held in memory. */
    public final byte @Nullable [] getCachedBytes() {
        return content;
    }

    @NotNull
    public final InputStream openStream() throws IOException {
        return content != null ? new ByteArrayInputStream(content) : source.openStream();
    }

    /** Hands the content as a stream to the consumer; returns what it made of it. */
    @Nullable
    public final Object withStream(@NotNull StreamConsumer consumer) throws IOException, RepositoryException {
        try (InputStream stream = openStream()) {
            return consumer.consume(stream);
        }
    }

    public final byte @NotNull [] getBytes() throws IOException {
        if (content != null) {
            return content;
        }
        try (InputStream stream = openStream()) {
            return stream.readAllBytes();
        }
    }
}
