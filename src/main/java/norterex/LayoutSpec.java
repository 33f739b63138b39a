package norterex;

/**
 * Options of the graph lane layout.
 */
public final class LayoutSpec {
    private static final LogGraphPreserveParentOrderProp preserveParentOrderProp = new LogGraphPreserveParentOrderProp();

    private final boolean preserveParentOrder;

    /**
     * The options from the preferences.
     */
    public static LayoutSpec defaults() {
        return new LayoutSpec(preserveParentOrderProp.getValue());
    }

    LayoutSpec(boolean preserveParentOrder) {
        this.preserveParentOrder = preserveParentOrder;
    }

    /**
     * True to place the lanes of a merge's further parents right of its own lane, in parent
     * order; false to reuse the leftmost free lane.
     */
    public boolean isPreserveParentOrder() {
        return preserveParentOrder;
    }
}
