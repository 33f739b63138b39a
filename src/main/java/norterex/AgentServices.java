package norterex;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The agents of the running application: the known agents, their runs, the deletion of their conversations. */
public final class AgentServices {
    private final @NotNull AgentRunRegistry detectorHost;
    private final @NotNull AgentRunStore agentLookup;
    private final @NotNull AgentSessionStore configuration;
    private final @NotNull AgentPendingDeletions metadataStore;
    private final @NotNull AgentNoteWorkflow noteWorkflow;
    private final @NotNull AgentManager agentManager;
    private final @NotNull AgentEventHandler eventListener = new RefreshingHandler();
    private final @NotNull ClientEnvironmentFactory gitClient;

    /**
     * @param registry      the known agents, with which ai.yml's agent settings register
     * @param configuration the agents' settings of ai.yml, which the Preferences edit
     * @param git           the git executable of the settings; null for the one on the PATH
     */
    public AgentServices(@NotNull Executor executor, @NotNull AgentRunRegistry registry, @NotNull AgentSessionStore configuration, @Nullable Path git,
                         @NotNull WorkflowStore workflows, @NotNull WorkflowExecutor workflowStates) {
        detectorHost = registry;
        agentLookup = new AgentRunStore(registry);
        this.configuration = configuration;
        gitClient = new ClientEnvironmentFactory(git != null ? git : Path.of("git"), FileSystemAccess.create(null, null));
        agentManager = new AgentManager(new AgentContext(Cleanup::assertEdt, executor, Cleanup::asyncExec, agentLookup, detectorHost, workflowStates,
                                                         detectorHost, configuration, () -> true, new ProcessAgentRunner(), detectorHost));
        // A conversation scheduled for deletion is shown as gone in the open conversation views.
        metadataStore = new AgentPendingDeletions(executor, (key, conversationId) -> Cleanup.asyncExec(() -> agentManager.deleteStored(key, conversationId)),
                                                  configuration, detectorHost, agentLookup, new AgentStorage(), new ProcessAgentRunner());
        noteWorkflow = AgentNoteWorkflow.create(agentLookup, detectorHost, gitClient, executor, workflows, workflowStates,
                                                runnable -> Cleanup.asyncExec((Runnable) runnable), AgentNoteWorkflow.defaultFailureReporter());
    }

    public @NotNull AgentDetectorHost getDetectorHost() {
        return detectorHost;
    }

    /** The agents' registry, with which the agents' settings files register their agents. */
    public @NotNull AgentRunRegistry getRegistry() {
        return detectorHost;
    }

    public @NotNull AgentRunStore getAgentLookup() {
        return agentLookup;
    }

    /** The agents' settings. */
    public @NotNull AgentSessionStore getConfiguration() {
        return configuration;
    }

    public @NotNull AgentPendingDeletions getMetadataStore() {
        return metadataStore;
    }

    /** The conversations shown in the agent views, and their runs. */
    public @NotNull AgentManager agentManager() {
        return agentManager;
    }

    /** Runs git for the agents' repositories and work trees. */
    public @NotNull ClientEnvironmentFactory getGitClient() {
        return gitClient;
    }

    /** Writes each run's note on its target commits. */
    public @NotNull AgentNoteWorkflow getNoteWorkflow() {
        return noteWorkflow;
    }

    public @NotNull AgentEventHandler getEventListener() {
        return eventListener;
    }

    // Until the agents window is in the build, a run or stored result opened from a note refreshes the window that opened it.
    private static final class RefreshingHandler implements AgentEventHandler {
        @Override
        public void handleRun(@NotNull AgentRun run, @NotNull Refreshable refreshable) {
            ConversationContext conversation = run.getConversation();
            if (conversation != null) {
                refreshable.refresh(conversation.getRepository());
            }
        }

        @Override
        public void handleResult(@NotNull ConversationRef conversation, @NotNull ConversationResult result, @NotNull Refreshable refreshable) {
            refreshable.refresh(conversation);
        }
    }
}
