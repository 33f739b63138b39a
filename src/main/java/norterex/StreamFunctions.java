package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Adapts stream functions to {@link StreamConsumer}s.
 */
public final class StreamFunctions {
    private StreamFunctions() {
    }

    /** A consumer that runs the function and reports its I/O errors as repository errors. */
    @NotNull
    public static StreamConsumer wrap(@NotNull StreamFn function) {
        return stream -> {
            try {
                return function.apply(stream);
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        };
    }
}
