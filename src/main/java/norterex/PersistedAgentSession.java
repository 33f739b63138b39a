package norterex;

/** An agent session target that continues a stored session; nothing reads its parts yet. */
record PersistedAgentSession() implements AgentSessionTarget {
}
