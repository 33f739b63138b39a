/*
 * Tracks an item's integer position, derived from an optional fixed value and from min and max
 * constraints pushed onto it by constrain. Integer.MAX_VALUE means no position.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the position of an item, derived from an optional fixed value and min/max constraints.
 */
class PositionTracker {

    private final Object item;

    private int position = Integer.MAX_VALUE;
    private int previousPosition = Integer.MAX_VALUE;

    private int minConstraint = Integer.MAX_VALUE;
    /**
     * MIN_VALUE + 1 marks that no max constraint has been set.
     */
    private int maxConstraint = Integer.MIN_VALUE + 1;

    @Nullable
    private Integer fixed;

    public PositionTracker(Object item) {
        this.item = item;
    }

    @Override
    public String toString() {
        return item.toString() + "=" + position;
    }

    public int getPosition() {
        return position;
    }

    public int getPreviousPosition() {
        return previousPosition;
    }

    public void commit() {
        this.previousPosition = position;
    }

    @Nullable
    public Integer getFixed() {
        return fixed;
    }

    public void setFixed(@Nullable Integer fixed) {
        if (Objects.equals(this.fixed, fixed))
            return;

        this.fixed = fixed;
        recompute();
    }

    /**
     * Changes the given node, not this tracker. It only lowers the node's min or raises its max,
     * ignores MAX_VALUE, and recomputes only on a real change.
     */
    public void constrain(@NotNull PositionTracker node, int position, boolean min) {
        if (position == Integer.MAX_VALUE)
            return;

        if (min) {
            if (node.minConstraint > position) {
                node.minConstraint = position;
                node.recompute();
            }
        } else {
            if (node.maxConstraint < position) {
                node.maxConstraint = position;
                node.recompute();
            }
        }
    }

    /**
     * Takes fixed, lowers it to the min constraint if smaller, and uses the max only when both are
     * absent. Fixed 5 with min 3 gives 3; no fixed or min with max 7 gives 7.
     */
    private void recompute() {
        int position = Integer.MAX_VALUE;

        if (fixed != null)
            position = fixed;

        if (minConstraint < position)
            position = minConstraint;

        if (position == Integer.MAX_VALUE && maxConstraint != Integer.MIN_VALUE + 1)
            position = maxConstraint;

        if (this.position == position)
            return;

        // Set only while empty, so across several changes it keeps the value from before the first
        // one until commit copies the current position.
        if (previousPosition == Integer.MAX_VALUE)
            previousPosition = this.position;

        this.position = position;
    }
}
