package norterex;

/** Whether a line has inner-line changes, and the number of the last change block seen up to it. */
final class LineInfo {
    final boolean changed;
    final int order;

    LineInfo(boolean changed, int order) {
        this.changed = changed;
        this.order = order;
    }
}
