package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One version of a file's content: a working tree file, a blob of the index or of a commit. */
public interface ContentSource {
    /** Opens the content and hands its stream to the consumer; returns what the consumer made of it. */
    @Nullable
    Object read(@NotNull StreamConsumer consumer) throws IOException, RepositoryException;

    /** The content the factory opens. */
    @NotNull
    static ContentSource of(@NotNull ContentFactory content) {
        return consumer -> {
            try (InputStream stream = content.createStream()) {
                return consumer.consume(stream);
            }
        };
    }

    /** The source as a view of the changes view reads it. */
    @NotNull
    static ContentSource reader(@NotNull ContentSource source) {
        return source;
    }

    /** The source read in the given {@link TextFormats text format}. */
    @NotNull
    static ContentSource wrap(@NotNull ContentSource source, int format) {
        return source;
    }
}
