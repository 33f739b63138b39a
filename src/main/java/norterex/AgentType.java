/*
 * Lists the kinds of agent: command, tool and sub-agent.
 */
package norterex;

public enum AgentType {
    COMMAND,
    TOOL,
    SUB_AGENT
}
