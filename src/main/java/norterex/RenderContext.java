package norterex;

/**
 * The options a log hands to the painting layout of its graph; the label layouts take none yet.
 */
public final class RenderContext {
}
