package norterex;

/**
 * An item shown with a label of its own (a path log item naming a ref; no member is called on it).
 */
interface Labeled {
}
