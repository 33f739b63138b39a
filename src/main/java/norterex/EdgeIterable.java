/*
 * Pushes int values to a visitor until it returns false.
 */
package norterex;

public interface EdgeIterable {
    void iterate(IntVisitor intVisitor);
}
