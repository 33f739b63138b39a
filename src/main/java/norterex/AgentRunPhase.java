/*
 * Enumerates the named run phases, declared from REGISTERED through REMOVED.
 */
package norterex;

public enum AgentRunPhase {
    REGISTERED,
    PUBLISHED,
    SESSION,
    OUTPUT,
    LIVE_CONTROL,
    CONTEXT,
    FINISHED,
    REMOVED
}
