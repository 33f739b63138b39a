/*
 * Starts agent runs for a conversation display through AgentManager.forkAgent. Each launch reads
 * the repository from the supplier at call time, and uses whatever commits and branch setTargets
 * last stored. Before any setTargets call these are an empty list and a null branch. A sink passed
 * to forkAgent routes status callbacks to onStarted and message callbacks to an error dialog.
 * Setup problems reported by the display are turned into warning dialogs by dispatch and never
 * reach the manager.
 */
package norterex;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts the runs a conversation display sends: on the repository of the view, on the commits and branch the run was
 * opened for. A started run is handed to {@code onStarted}; a run that could not be started is told to the user.
 */
final class ConversationRunner implements AgentRunner {
    private final @NotNull AgentManager manager;
    private final @NotNull ClientEnvironmentFactory gitClient;
    private final @NotNull Supplier<ConversationRef> repository;
    private final @NotNull BooleanSupplier current;
    private final @NotNull Consumer<AgentRun> onStarted;
    private final @NotNull ErrorReporter errorReporter;
    /**
     * Targets and branch are mutable state shared by every later launch until setTargets is called
     * again.
     */
    private @NotNull List<CommitId> targets = List.of();
    private @Nullable BranchRef2 branch;

    ConversationRunner(@NotNull AgentManager manager, @NotNull ClientEnvironmentFactory gitClient,
                       @NotNull Supplier<ConversationRef> repository, @NotNull BooleanSupplier current,
                       @NotNull Consumer<AgentRun> onStarted, @NotNull ErrorReporter errorReporter) {
        this.manager = manager;
        this.gitClient = gitClient;
        this.repository = repository;
        this.current = current;
        this.onStarted = onStarted;
        this.errorReporter = errorReporter;
    }

    /** The commits and branch the next new conversation runs on. */
    void setTargets(@NotNull List<CommitId> targets, @Nullable BranchRef2 branch) {
        // The copy keeps later changes to the caller's list out of the next launch; List.copyOf
        // also throws on null elements.
        this.targets = List.copyOf(targets);
        this.branch = branch;
    }

    @Override
    @NotNull
    public CompletableFuture launch(@NotNull ConversationState state, @NotNull RunRequest request) {
        ConversationRef conversation = repository.get();
        // With no repository, nothing is forked and no dialog is shown; the future simply
        // completes with null.
        if (conversation == null) {
            return CompletableFuture.completedFuture(null);
        }
        // The current-view supplier and the git client factory are passed through unchanged for
        // forkAgent to use.
        return manager.forkAgent(state, request, conversation, targets, branch, gitClient, current, new AgentEventSink() {
            @Override
            public void onStatus(@NotNull AgentResult status) {
                // Each status callback hands its run to onStarted.
                onStarted.accept(status.getRun());
            }

            @Override
            public void onMessage(@NotNull String message) {
                // A message from the manager is shown to the user as an error dialog, with the
                // message as the detail text.
                ErrorDialogs.showError("sgAgentRunError", "Agent", "Failed to run Agent.", message, false, errorReporter);
            }
        });
    }

    @Override
    public void dispatch(@NotNull ConversationState state, @NotNull SetupIssueReport request) {
        // The switch expression has no default, so a new issue constant fails compilation here
        // until it gets a message.
        String message = switch (request.issue()) {
            case RESUME_NOT_CONFIGURED -> "This conversation can't be continued: its agent branch or working directory was not stored.";
            case PROMPT_MISSING -> "Please enter a prompt.";
        };
        ErrorDialogs.showWarning("sgAgentRunSetup", "Agent", message, null, false, errorReporter);
    }
}
