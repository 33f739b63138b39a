/*
 * Arrow directions that ArrowLocator knows how to draw.
 */
package norterex;

enum Direction {
    UP,
    DOWN,
    NORTH_EAST
}
