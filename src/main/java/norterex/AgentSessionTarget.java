/*
 * Closed set of session targets; only the four permitted types may implement it.
 */
package norterex;

sealed interface AgentSessionTarget permits FreshAgentSession, PersistedAgentSession, ResumedAgentSession, NoConversationSession {
}
