package norterex;

import org.jetbrains.annotations.NotNull;

/** A ref at a graph node, as compaction sees it: the ref and whether the node lies on its first-parent line. */
interface GraphNodeRef {
    @NotNull
    BranchRef2 getRef();

    boolean isFirstParent();
}
