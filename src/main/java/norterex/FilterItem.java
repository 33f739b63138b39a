package norterex;

/**
 * An entry of a filter field's drop-down; its text is its toString.
 */
public interface FilterItem {
}
