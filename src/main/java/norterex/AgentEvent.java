/*
 * Sealed root type for agent events, and only the five types named in its permits clause implement
 * it.
 */
package norterex;

public sealed interface AgentEvent permits Empty, AssistantPayload, ToolCallPayload, ActivityPayload, StreamPayload {
}
