package norterex;

/** An agent session target that resumes a live session; nothing reads its parts yet. */
record ResumedAgentSession() implements AgentSessionTarget {
}
