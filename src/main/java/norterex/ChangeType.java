/*
 * Lists seven change kinds that a change entry can be tagged with.
 */
package norterex;

public enum ChangeType {
    IGNORE,
    ADD,
    DELETE,
    MODIFY,
    RENAME,
    COPY,
    NONE
}
