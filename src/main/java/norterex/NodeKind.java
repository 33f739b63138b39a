/*
 * The kind a log entry is created with: unknown or pushable.
 */
package norterex;

public enum NodeKind {
    unknown,
    pushable
}
