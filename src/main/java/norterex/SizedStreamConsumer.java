package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reads content of the given length from a stream and returns what it made of it. */
@FunctionalInterface
interface SizedStreamConsumer {
    @Nullable
    Object consume(@NotNull InputStream stream, long size) throws IOException, RepositoryException;
}
