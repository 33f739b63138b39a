package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a stream; may fail with an I/O error.
 */
@FunctionalInterface
public interface StreamFn {
    @Nullable
    Object apply(@NotNull InputStream stream) throws IOException, RepositoryException;
}
