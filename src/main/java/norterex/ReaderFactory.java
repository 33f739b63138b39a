package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a reader that decodes a stream.
 */
@FunctionalInterface
public interface ReaderFactory {
    @NotNull
    Reader createReader(@NotNull InputStream inputStream) throws IOException;
}
