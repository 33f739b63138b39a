package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Content of a known size that is read as a stream. */
interface ContentReader {
    long size() throws RepositoryException;

    /** Hands the content to the consumer and returns what it made of it. */
    @Nullable
    Object read(@NotNull StreamConsumer consumer) throws RepositoryException;
}
