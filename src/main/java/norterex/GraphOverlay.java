package norterex;

/**
 * How a graph line is drawn over its normal look while a commit or a ref on its first-parent line is hovered.
 */
public enum GraphOverlay {
    NONE,
    HOVER_ON_REF,
    HOVER_ON_COMMIT
}
