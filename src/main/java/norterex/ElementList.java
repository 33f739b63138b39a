package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the painted elements (ref labels, route, HEAD, custom items) of a row for hit tests; the list is made on the
 * first paint that records into it. The row itself holds it (AbstractTreeNode, CommitEntry).
 */
public interface ElementList {
    @Nullable
    List<GraphElement> getElements(boolean create);
}
