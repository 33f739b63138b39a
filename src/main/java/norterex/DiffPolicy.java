package norterex;

/** Whether a token diff reports the matched runs instead of the changed regions. */
record DiffPolicy(boolean reportMatches) {
}
