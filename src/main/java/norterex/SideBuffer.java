/*
 * A LinkBuffer subtype that adds no members of its own.
 */
package norterex;

public final class SideBuffer extends LinkBuffer {
}
