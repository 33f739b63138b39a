/*
 * Singleton AgentSessionTarget variant carrying no data of its own.
 */
package norterex;

enum FreshAgentSession implements AgentSessionTarget {
    INSTANCE;
}
