package norterex;

/** A left and a right line that may be aligned with each other. */
record Anchor(int leftIndex, int rightIndex) {
}
