package norterex;

/** Where an alignment ends, as a token index on each side. */
record AlignmentEndpoint(int first, int second) {
}
