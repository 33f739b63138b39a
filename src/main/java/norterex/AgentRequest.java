/*
 * Carries every input of one agent launch from its caller to the backend: the agent's
 * configuration, the directories it runs in, the prompt with its edit settings and request, the
 * run mode, and the ids for resuming. The constructor stores each argument as given, with no
 * checks, and the class has no setters, so one instance describes one launch for its whole life.
 * Each getter returns its field unchanged.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One launch of an agent process as its backend gets it. */
public final class AgentRequest {
    private final @NotNull AgentConfig2 config;
    private final @NotNull Path workingDir;
    /**
     * Null when the launch has no common root, so callers must check it before use.
     */
    private final @Nullable Path commonRoot;
    private final @NotNull Path configDir;
    private final @NotNull String label;
    private final @NotNull EditRequest editRequest;
    private final @NotNull AgentRequest2 request;
    /**
     * Kept apart from mode, which chooses between RunMode values such as NEW and RESUME.
     */
    private final boolean followUp;
    private final @NotNull RunMode mode;
    private final @Nullable String environmentId;
    private final @Nullable String sessionId;

    /**
     * @param label         the prompt
     * @param followUp      whether the prompt continues a conversation
     * @param environmentId the agent's own session id to resume, if any
     * @param sessionId     the conversation id
     */
    public AgentRequest(@NotNull AgentConfig2 config, @NotNull Path workingDir, @Nullable Path commonRoot, @NotNull Path configDir,
                        @NotNull String label, @NotNull EditRequest editRequest, @NotNull AgentRequest2 request, boolean followUp,
                        @NotNull RunMode mode, @Nullable String environmentId, @Nullable String sessionId) {
        this.config = config;
        this.workingDir = workingDir;
        this.commonRoot = commonRoot;
        this.configDir = configDir;
        this.label = label;
        this.editRequest = editRequest;
        this.request = request;
        this.followUp = followUp;
        this.mode = mode;
        this.environmentId = environmentId;
        this.sessionId = sessionId;
    }

    public @NotNull AgentConfig2 getConfig() {
        return config;
    }

    public @NotNull Path getWorkingDir() {
        return workingDir;
    }

    public @Nullable Path getCommonRoot() {
        return commonRoot;
    }

    public @NotNull Path getConfigDir() {
        return configDir;
    }

    /**
     * Returns the prompt text that the constructor took as label.
     */
    public @NotNull String getLabel() {
        return label;
    }

    public @NotNull EditRequest getEditRequest() {
        return editRequest;
    }

    public @NotNull AgentRequest2 getRequest() {
        return request;
    }

    public boolean isFollowUp() {
        return followUp;
    }

    public @NotNull RunMode getMode() {
        return mode;
    }

    public @Nullable String getEnvironmentId() {
        return environmentId;
    }

    public @Nullable String getSessionId() {
        return sessionId;
    }
}
