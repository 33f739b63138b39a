package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A working tree is not a valid git repository.
 */
public class ConfigurationException extends RepositoryException {
    public ConfigurationException(@NotNull Path workTree, @Nullable Throwable cause) {
        super("Repository '" + workTree + "' is not valid" + (cause != null ? ": " + cause.getMessage() : "."), cause);
    }
}
