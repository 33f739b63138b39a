package norterex;

/** Told of a click on a change's band in the overlay between the side panes. */
@FunctionalInterface
interface RangeHandler {
    void rangeClicked(ChangeHighlight hovered, ChangeHighlight selected, boolean reset);
}
