package norterex;

import org.jetbrains.annotations.NotNull;

/** A folder could not be opened as a repository. */
public final class RepositoryOpenException extends Exception {
    public RepositoryOpenException(@NotNull String message) {
        super(message);
    }
}
