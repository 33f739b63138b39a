package norterex;

/**
 * Asks the graph table to paint again after a column changed what it shows.
 */
interface RepaintRequest {
    /** {@code all}: every row, not only the one acted on. */
    void requestRepaint(boolean all);
}
