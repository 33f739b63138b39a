package norterex;

/**
 * How connector paths are shaped.
 */
public enum PathMode {
    DEFAULT
}
