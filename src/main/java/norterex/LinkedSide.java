/*
 * Link node in a side buffer with a kind, paired with one node of the other side; pairWith sets
 * the link in both directions at once.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class LinkedSide extends TreeNode {
    private LinkedSide peer;

    public LinkedSide(@NotNull SideBuffer buffer, @NotNull LinkKind kind) {
        super(buffer, kind);
    }

    public LinkedSide getPeer() {
        return peer;
    }

    public void pairWith(LinkedSide other) {
        this.peer = other;
        other.peer = this;
    }
}
