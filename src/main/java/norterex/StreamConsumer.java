package norterex;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads an object's content from a stream and returns what it made of it.
 */
@FunctionalInterface
public interface StreamConsumer {
    @Nullable
    Object consume(@NotNull InputStream stream) throws RepositoryException;
}
