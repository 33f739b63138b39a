/*
 * Single-instance AgentEvent that carries no payload.
 */
package norterex;

public enum Empty implements AgentEvent {
    INSTANCE
}
