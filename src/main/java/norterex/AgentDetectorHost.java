package norterex;

/**
 * Combines the services used by agent auto-detection.
 */
public interface AgentDetectorHost
    extends EventMapper, AgentManager2, AgentLookup, AgentFileStore, AgentSessionOperations {
}
