/*
 * Three phases of progress: started, then updated, then completed.
 */
package norterex;

public enum ProgressPhase {
    STARTED,
    UPDATED,
    COMPLETED;
}
