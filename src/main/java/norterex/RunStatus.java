/*
 * Three run states: in progress, completed or failed.
 */
package norterex;

public enum RunStatus {
    IN_PROGRESS,
    COMPLETED,
    FAILED;
}
