package norterex;

/** The token weight of one side of a part, all of it and the part left unmatched. */
record SideCost(long total, long unmatched, long weightedUnmatched) {
}
