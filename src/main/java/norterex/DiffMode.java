/*
 * A closed set of diff modes. Each has a stable name passed to NamedEnum and a display label. ALL
 * lists working-tree-vs-index first, then index-vs-head, as an unmodifiable raw List.
 */
package norterex;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DiffMode extends NamedEnum {

    public static final DiffMode INDEX_VS_HEAD = new DiffMode("index-vs-head", "HEAD vs. Index");
    public static final DiffMode WORKING_TREE_VS_INDEX = new DiffMode("working-tree-vs-index", "Index vs. Working Tree");

    public static final List ALL = Collections.unmodifiableList(Arrays.asList(WORKING_TREE_VS_INDEX, INDEX_VS_HEAD));

    private final String label;

    private DiffMode(String name, String label) {
        super(name);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
