package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The parent a node is linked to after collapsing, with the collapsed commits skipped on the way.
 */
final class HeirLink {
    @NotNull
    private final CommitEntry parent;
    @NotNull
    private final List<CommitId> skippedParents;
    private final boolean hiddenEdge;

    HeirLink(@NotNull CommitEntry parent, @NotNull List<CommitId> skippedParents, boolean hiddenEdge) {
        this.parent = parent;
        this.skippedParents = skippedParents;
        this.hiddenEdge = hiddenEdge;
    }

    @NotNull
    CommitEntry getParent() {
        return parent;
    }

    @NotNull
    List<CommitId> getSkippedParents() {
        return skippedParents;
    }

    boolean isHiddenEdge() {
        return hiddenEdge;
    }
}
