/*
 * Three-valued ordering result: none, earlier or later.
 */
package norterex;

public enum RelativeOrder {
    NONE, EARLIER, LATER
}
