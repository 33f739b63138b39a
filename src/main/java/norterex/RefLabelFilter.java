package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Which refs of a row the graph table shows as ref labels (Context.update's ref filter; the refs' own list filter is
 * RefFilter). showAll is the caller's "show all refs" choice.
 */
public interface RefLabelFilter {
    /** Shows every ref. */
    RefLabelFilter NONE = (refItem, snapshot, showAll) -> true;
    /** Shows every ref but the tags (the history graph with its option Show Tags off). */
    RefLabelFilter NO_TAGS = (refItem, snapshot, showAll) -> !refItem.getRef().isTag();

    boolean accepts(@NotNull RefItem refItem, @NotNull GraphLayout2 snapshot, boolean showAll);
}
