/*
 * Singleton AgentSessionTarget variant carrying no data of its own.
 */
package norterex;

enum NoConversationSession implements AgentSessionTarget {
    INSTANCE;
}
