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

    /** The file of the work tree at the path. */
    @NotNull
    default Path pathOf(@NotNull RelativePath path) {
        return RelativePath.resolveIn(getPath(), path);
    }
}
