package norterex;

/** A token index on each side. */
record IndexPair(int first, int second) {
}
