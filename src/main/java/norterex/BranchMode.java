package norterex;

/** The history pane's branch filter, in the order of its combo: all my branches, compacted, only HEAD. */
public enum BranchMode {
    allMyBranches,
    compactedMyBranches,
    onlyHead
}
