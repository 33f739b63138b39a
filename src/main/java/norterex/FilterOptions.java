package norterex;

/** A compaction's options: the number of sorted nodes at the top eligible for compaction, and the nodes always kept. */
record FilterOptions(int compactionRange, int preservedNodeCount) {
}
