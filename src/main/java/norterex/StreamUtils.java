package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public final class StreamUtils {
    private StreamUtils() {
    }

    /** The rest of {@code stream}; a read failure becomes a {@link RepositoryException}. */
    @NotNull
    public static byte[] readBytes(@NotNull InputStream stream) throws RepositoryException {
        try {
            return stream.readAllBytes();
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }
}
