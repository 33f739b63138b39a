package norterex;

/**
 * How commits are loaded into the commit net.
 */
enum LoadMode {
    DEFAULT
}
