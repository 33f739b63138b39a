package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** An I/O failure while reading repository content. */
public class GitIOException extends RepositoryException {
    public GitIOException(@NotNull IOException cause) {
        super(cause);
    }
}
