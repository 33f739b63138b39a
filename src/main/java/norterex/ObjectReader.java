package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * The repository a log, view or task reads from (an opened {@link ConversationRef}).
 */
public interface ObjectReader {
    /** The work tree. */
    @NotNull
    Path getPath();
}
