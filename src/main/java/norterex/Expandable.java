/*
 * Declares a single operation that expands into the given ExpandTarget.
 */
package norterex;

public interface Expandable {
    void expand(ExpandTarget target);
}
