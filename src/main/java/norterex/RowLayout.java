package norterex;

/**
 * The row geometry a {@link NodeRenderer} paints into (handed through createPainter and paintRows; the renderers call no
 * member on it).
 */
interface RowLayout {
}
