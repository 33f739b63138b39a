package norterex;

/**
 * The images a {@link NodeRenderer} paints its rows with (handed through paintRows; the renderers call no member on it).
 */
interface ImageCache {
}
