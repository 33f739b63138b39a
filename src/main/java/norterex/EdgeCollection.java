package norterex;

import java.util.List;

/**
 * The lane spans of an edge that shares its lanes with other edges.
 */
public final class EdgeCollection {
    private final List spans;

    EdgeCollection(List spans) {
        this.spans = spans;
    }

    public List getSpans() {
        return spans;
    }
}
