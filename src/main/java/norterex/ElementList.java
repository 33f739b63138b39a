package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The painted elements (ref labels, route, HEAD, custom items) of a row, kept for hit tests;
 * the list is made on the first paint that records into it.
 */
public final class ElementList {
    @Nullable
    private List<GraphElement> elements;

    @Nullable
    public List<GraphElement> getElements(boolean create) {
        if (elements == null && create) {
            elements = new ArrayList<>();
        }
        return elements;
    }
}
