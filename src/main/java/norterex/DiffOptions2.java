/*
 * Holds the two block-processing switches and keeps them exclusive: enabling refinement always
 * forces coalescing off. The one-argument constructor falls back to the BlockCoalescingOption
 * default only when refinement is off.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

public class DiffOptions2 {
    /**
     * Only its getDefault value is consulted here.
     */
    private static final BooleanProp blockCoalescingDesc = new BlockCoalescingOption();
    private final boolean refineBlocks;
    private final boolean coalesceNearbyChangeBlocks;

    public DiffOptions2(boolean refineBlocks) {
        this(refineBlocks, !refineBlocks && blockCoalescingDesc.getDefault());
    }

    public DiffOptions2(boolean refineBlocks, boolean coalesceNearbyChangeBlocks) {
        this.refineBlocks = refineBlocks;
        this.coalesceNearbyChangeBlocks = refineBlocks ? false : coalesceNearbyChangeBlocks;
    }

    @Override
    public String toString() {
        return "refineBlocks=" + this.refineBlocks + ";coalesceNearbyChangeBlocks=" + this.coalesceNearbyChangeBlocks;
    }

    public boolean getRefineBlocks() {
        return this.refineBlocks;
    }

    public boolean getCoalesceNearbyChangeBlocks() {
        return this.coalesceNearbyChangeBlocks;
    }

}
