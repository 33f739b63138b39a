/*
 * Callback for int values; returning false stops the iteration.
 */
package norterex;

public interface IntVisitor {
    boolean consume(int i);
}
