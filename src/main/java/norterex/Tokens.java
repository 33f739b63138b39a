package norterex;

/** The token counts of a run. */
record Tokens(long input, long cached, long output, long reasoning, long cacheWrite) {
}
