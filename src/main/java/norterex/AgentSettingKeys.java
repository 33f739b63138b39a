/*
 * Declares the property definitions stored for agent conversations, each pairing a stored key with
 * a display name, and repeats each key as a plain string constant. The string constants are read
 * from the definitions during static initialization. Java rejects a simple-name forward reference
 * in a static initializer, so each key constant must stay declared below the definition it reads.
 */
package norterex;

/**
 * Keys of the properties stored for agent conversations.
 */
public final class AgentSettingKeys {
    // Property definitions
    public static final PropertyDefinition repositoryRootPath = new PropertyDefinition("repositoryRootPath", "Repository Root Path");
    public static final PropertyDefinition model = new PropertyDefinition("model", "Model");
    public static final PropertyDefinition reasoningEffort = new PropertyDefinition("reasoningEffort", "Reasoning Effort");
    public static final PropertyDefinition serviceTier = new PropertyDefinition("serviceTier", "Service Tier");
    public static final PropertyDefinition contextWindow = new PropertyDefinition("contextWindow", "Context Window");
    public static final PropertyDefinition sessionId = new PropertyDefinition("sessionId", "Session ID");
    public static final PropertyDefinition environmentId = new PropertyDefinition("environmentId", "Environment ID");

    /**
     * These two definitions are declared apart from the first group, but they are built and keyed
     * the same way.
     */
    public static final PropertyDefinition agentConfigDir = new PropertyDefinition("agentConfigDir", "Agent Config Dir");
    public static final PropertyDefinition agentExecutionBranch = new PropertyDefinition("agentExecutionBranch", "Agent Execution Branch");

    // Raw key strings of the properties above
    public static final String repositoryRootPathKey = repositoryRootPath.getKey();
    /**
     * Each key constant holds whatever getKey returns for its definition. Code can then compare or
     * look up keys as plain strings without holding the PropertyDefinition.
     */
    public static final String modelKey = model.getKey();
    public static final String reasoningEffortKey = reasoningEffort.getKey();
    public static final String serviceTierKey = serviceTier.getKey();
    public static final String contextWindowKey = contextWindow.getKey();
    public static final String sessionIdKey = sessionId.getKey();
    public static final String environmentIdKey = environmentId.getKey();

    /**
     * A new definition added above needs its own key constant added here by hand; nothing derives
     * the list.
     */
    public static final String agentConfigDirKey = agentConfigDir.getKey();
    public static final String agentExecutionBranchKey = agentExecutionBranch.getKey();
}
