package norterex;

/** The common base of agent states; AgentSessionState adds the repository and its items. */
public interface AgentBaseState {
}
