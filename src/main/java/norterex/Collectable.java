package norterex;

/**
 * An item that a selection can hold.
 */
public interface Collectable {
}
