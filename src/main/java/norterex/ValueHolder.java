/*
 * Change info that exposes one value through the abstract getValue.
 */
package norterex;

public abstract class ValueHolder implements ChangeInfo {
    public abstract Object getValue();
}
