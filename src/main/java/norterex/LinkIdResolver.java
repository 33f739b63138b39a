package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The link at a point of a graph-table row: a String (a URL to open) or a node to select, or null where there is no
 * link. column is the index of the shown column at the point (-1 if none).
 */
public interface LinkIdResolver {
    @Nullable
    Object getLinkId(@Nullable Object node, int x, int y, @NotNull RepositoryContext view, @NotNull LinkContext context, int column);
}
