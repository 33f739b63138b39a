package norterex;

/** A left and a right line joined by matched tokens, with the weight of the tokens matched on each side. */
record ChunkSummary(int leftStart, int rightStart, long leftCost, long rightCost) {
}
