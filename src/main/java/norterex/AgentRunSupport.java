/*
 * Static helpers that create, launch and finish agent runs. startRun hands a run to an executor,
 * where runAgent marks it begun, prepares a launcher branch and managed worktree when a start
 * commit exists, and invokes the tool with a callback that appends output to the store. It then
 * derives a status, updates or tears down the launcher branch and worktree, and records
 * completion. Whatever happens, the run is ended, its record snapshotted and the run removed from
 * the store. Worktree checks compare absolute, normalized paths against the registered list read
 * from repository config.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentRunSupport {

    private static final Logger LOG = LoggerFactory.getLogger("norterex.agent.processes");

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so a bare
     * new IOException() yields "IOException".
     */
    public static @NotNull String errorMessage(@NotNull Throwable exception) {
        var message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /**
     * Delegates to store.create, passing the tool's aliases as the command line and its name
     * separately; the store's result, possibly null, is returned unchanged.
     */
    public static @Nullable AgentRun createRun(@NotNull AgentRunStore store, @NotNull UUID runId, @NotNull AgentRunContext context, @NotNull ToolProvider command, @NotNull String prompt, @NotNull EditRequest options, @Nullable String existingSessionId, int timeoutSeconds, @NotNull Transcript transcript, @Nullable CommitId startCommit, boolean ownedWorktree,
            boolean discardOnFailure) {
        return store.create(runId, context, command.getAliases(), prompt, command.getName(), options, existingSessionId, timeoutSeconds, transcript, startCommit, ownedWorktree, discardOnFailure);
    }

    /**
     * The record returned by executeRun is dropped here, so callers observe the outcome only
     * through what the store recorded.
     */
    public static void startRun(@NotNull Executor executor, @NotNull AgentRunStore store, @Nullable ClientEnvironmentFactory clientEnvironments, boolean managedRepositoryTopology, @NotNull AgentRun run, @NotNull ToolProvider command) {
        executor.execute(() -> AgentRunSupport.executeRun(store, clientEnvironments, managedRepositoryTopology, run, command));
    }

    /**
     * Returns false when no state can be read and throws when the state carries an error;
     * otherwise both sides are made absolute and normalized, so "wt/../wt" and an absolute
     * spelling of the same directory compare equal.
     */
    public static boolean isWorktreeRegistered(@NotNull Config2 config, @NotNull Path worktree) throws RepositoryException {
        var state = WorktreeState.read(config);
        if (state == null)
            return false;
        var error = state.getError();
        if (error != null)
            throw new RepositoryException("No valid worktree state of the repository.", error);
        var normalized = normalizePath(worktree);
        for (Path registered : state.getRegisteredWorktrees()) {
            if (normalizePath(registered).equals(normalized))
                return true;
        }
        return false;
    }

    /**
     * A path that is not a directory, or has no .git entry (links not followed), counts as
     * removable; otherwise a client environment is opened on it and removal is allowed only if it
     * reports clean.
     */
    public static boolean isRemovable(@NotNull Path worktree, @NotNull Repository7 repository, @NotNull CancelToken cancel) throws RepositoryException {
        if (!Files.isDirectory(worktree) || !Files.exists(worktree.resolve(".git"), LinkOption.NOFOLLOW_LINKS))
            return true;
        try (var environment = repository.getClientEnvironments().createClientEnvironment(new RepositoryLocation(worktree))) {
            return environment.isClean(cancel);
        }
    }

    private static @NotNull AgentRunRecord executeRun(@NotNull AgentRunStore store, @Nullable ClientEnvironmentFactory clientEnvironments, boolean managedRepositoryTopology, @NotNull AgentRun run, @NotNull ToolProvider command) {
        return runAgent(store, clientEnvironments, managedRepositoryTopology, run, command);
    }

    /**
     * IO or unsupported-operation failures become null, which runAgent treats as no session id, no
     * error message and no failure from this source.
     */
    private static @Nullable CommandLine queryWorktreeState(@NotNull AgentRegistry registry, @NotNull List<OutputLine> toolPath) {
        try {
            return registry.loadAgents(toolPath);
        } catch (IOException | UnsupportedOperationException exception) {
            return null;
        }
    }

    private static @NotNull AgentRunRecord runAgent(@NotNull AgentRunStore store, @Nullable ClientEnvironmentFactory clientEnvironments, boolean managedRepositoryTopology, @NotNull AgentRun run, @NotNull ToolProvider command) {
        // Captured before the tool runs, so whether the launcher is updated afterwards depends on
        // the run's initial start commit.
        var startCommitKnown = run.getStartCommit() != null;
        String sessionId = null;
        AgentRunRecord finalRecord;
        try {
            AgentRunStatus status;
            String message;
            Integer exitCode;
            // A failure from any step here, including launcher preparation, ends the run as
            // CANCELLED if cancellation was requested, otherwise FAILED, with no exit code.
            try {
                store.beginRun(run);
                prepareLauncher(store, clientEnvironments, run);
                logInvocation(run, command);
                var result = command.install(new AgentRunCallback(store, run), run.getCancelToken(), run.getOptions());
                var startedRecord = run.getRecord();
                var worktree = queryWorktreeState(run.getRegistry(), startedRecord.getOutput());
                // The session id is taken from the loaded output only for records of kind 1; other
                // kinds complete with a null session id.
                if (startedRecord.getKind() == 1) {
                    sessionId = worktree == null ? null : worktree.getOutput();
                }
                // Pushes a session update only when the loaded session id is present and differs
                // from the one already recorded.
                if (worktree != null && worktree.getSessionId() != null && !Objects.equals(startedRecord.getSessionId(), worktree.getSessionId()))
                    store.updateSession(run, worktree.getSessionId());
                status = resolveStatus(run, result, worktree);
                message = worktree == null ? null : worktree.getErrorMessage();
                exitCode = result.getExitCode();
            } catch (IOException | RepositoryException throwable) {
                status = run.getCancelToken().isCancelled() ? AgentRunStatus.CANCELLED : AgentRunStatus.FAILED;
                message = errorMessage(throwable);
                exitCode = null;
            }
            // Runs after either outcome of the tool; a failure here overrides the earlier status
            // with FAILED and clears the exit code.
            if (startCommitKnown && clientEnvironments != null) {
                try {
                    updateLauncher(store, clientEnvironments, managedRepositoryTopology, run);
                } catch (IOException | RepositoryException exception) {
                    status = AgentRunStatus.FAILED;
                    message = errorMessage(exception);
                    exitCode = null;
                }
            }
            store.complete(run, status, message, exitCode, sessionId);
        } finally {
            store.endRun(run);
            finalRecord = run.getRecord();
            store.remove(run.getRunId());
        }
        return finalRecord;
    }

    private static void logInvocation(@NotNull AgentRun run, @NotNull ToolProvider command) {
        var record = run.getRecord();
        LOG.info("Invoking Agent (runId='" + record.getRunId() + "', conversationId='" + record.getConversationId() + "', agentBackend='" + record.getAgent().getId() + "', commandLine='" + CanonicalPaths.formatCommand(command.getAliases()) + "', prompt='" + truncateForLog(record.getPrompt()) + "')");
    }

    private static @NotNull String truncateForLog(@NotNull String value) {
        // Flattens line breaks to spaces and cuts to 100 characters plus "...", so a 150-character
        // prompt logs as its first 100 characters followed by the ellipsis.
        var oneLine = value.replace('\r', ' ').replace('\n', ' ');
        return oneLine.length() > 100 ? oneLine.substring(0, 100) + "..." : oneLine;
    }

    /**
     * Without a start commit there is no launcher branch. An existing branch is reused and
     * recorded as not new unless the run demands failure; otherwise the branch is created at the
     * start commit and recorded as new. The managed worktree is then prepared on the same
     * environment.
     */
    private static void prepareLauncher(@NotNull AgentRunStore store, @Nullable ClientEnvironmentFactory clientEnvironments, @NotNull AgentRun run) throws IOException, RepositoryException {
        var startCommit = run.getStartCommit();
        if (startCommit == null)
            return;
        var context = requireWorktreeContext(run);
        try (var environment = requireClientFactory(clientEnvironments, run).createClientEnvironment(context.getRepository())) {
            var ref = context.getBranch();
            var existing = findLauncherBranch(environment, ref);
            if (existing != null) {
                if (run.failIfBranchExists())
                    throw new RepositoryException("Agent launcher branch already exists: " + ref.getName());
                store.recordCommit(run, existing, false);
            } else {
                environment.getBranches().createBranch(ref, new CommitTarget(startCommit), false, CommandOutput.NULL);
                store.recordCommit(run, startCommit, true);
            }
            prepareWorktree(environment, context);
        }
    }

    /**
     * Skips when there is no target commit. A plan is resolved from the targets, branch, target
     * commit, force flag and the branch's current commit; its target is recorded if it applies,
     * and when it needs a launch the branch is deleted only after removeWorktree returns true.
     */
    private static void updateLauncher(@NotNull AgentRunStore store, @Nullable ClientEnvironmentFactory clientEnvironments, boolean managedRepositoryTopology, @NotNull AgentRun run) throws IOException, RepositoryException {
        var targetCommit = run.getTargetCommit();
        if (targetCommit == null)
            return;
        var launcherContext = requireWorktreeContext(run);
        var branch = launcherContext.getBranch();
        try (var environment = requireClientFactory(clientEnvironments, run).createClientEnvironment(launcherContext.getRepository())) {
            var currentCommit = findLauncherBranch(environment, branch);
            var plan = AgentLaunchPlans.resolveTargets(launcherContext.getTargets(), branch, targetCommit, run.isForced(), currentCommit);
            if (plan.appliesTo(launcherContext.getTargets()))
                store.recordCommit(run, launcherContext.forTarget(plan.getTarget()));
            if (plan.needsLaunch() && removeWorktree(environment, launcherContext, managedRepositoryTopology)) {
                environment.getBranches().delete(branch, CommandOutput.NULL);
            }
        }
    }

    /**
     * Unmanaged contexts and already registered worktrees are left alone; otherwise the parent's
     * agent store root is ensured first, with an IO failure rethrown as RepositoryException,
     * before the worktree is added on the launcher branch.
     */
    private static void prepareWorktree(@NotNull Repository7 environment, @NotNull ConversationContext context) throws RepositoryException {
        if (!context.isManaged())
            return;
        var worktree = context.getWorktreePath();
        if (checkWorktreeState(environment, context, worktree, "preparing"))
            return;
        try {
            var parent = worktree.getParent();
            if (parent != null)
                AgentPaths.openAgentStoreFor(parent).ensureRoot();
        } catch (IOException exception) {
            throw new RepositoryException("Could not create Agent worktree directory.", exception);
        }
        environment.getWorktrees().add(worktree, context.getBranch(), CommandOutput.NULL, Action3.NONE);
    }

    /**
     * True means branch deletion may proceed: unmanaged context, unregistered worktree or a
     * completed removal; false, keeping the branch, when the worktree is not clean.
     */
    private static boolean removeWorktree(@NotNull Repository7 environment, @NotNull ConversationContext context, boolean managedRepositoryTopology) throws RepositoryException {
        if (!context.isManaged())
            return true;
        var worktree = context.getWorktreePath();
        if (!checkWorktreeState(environment, context, worktree, "removing"))
            return true;
        if (!isRemovable(worktree, environment, CancelToken.NONE))
            return false;
        // The handle may be null, which try-with-resources skips when closing. Under the managed
        // topology the conversation's marker under the common root is deleted before the worktree
        // itself is removed.
        try (var session = openSessionStorage(context, managedRepositoryTopology)) {
            if (managedRepositoryTopology) {
                var commonRoot = context.getRepository().getRepoDir();
                if (commonRoot == null)
                    throw new IOException("Agent managed worktree requires a repository common root.");
                var relativeAdminRoot = AgentPaths.openSubStore(commonRoot, context.getConversationId()).resolve(AgentPaths.openAgentStoreFor(worktree).getPath());
                new AgentStorage().deleteMarker(commonRoot, relativeAdminRoot, context.getConversationId(), true);
            }
            environment.getWorktrees().remove(worktree, CommandOutput.NULL);
        } catch (IOException exception) {
            throw new RepositoryException("Could not update Agent session storage while removing the managed worktree.", exception);
        }
        return true;
    }

    /**
     * Null when the topology is unmanaged or the context has no shared root; otherwise opens the
     * conversation's storage handle, which the caller must close.
     */
    private static @Nullable UpdateHandle openSessionStorage(@NotNull ConversationContext context, boolean managedRepositoryTopology) throws IOException {
        if (!managedRepositoryTopology)
            return null;
        var sharedRoot = context.getSharedRoot();
        if (sharedRoot == null)
            return null;
        return new AgentStorage().openConversation(sharedRoot);
    }

    /**
     * Returns whether the worktree is registered; on an invalid state it re-reads the state to log
     * the full context, including the registered list and the state error, then rethrows.
     */
    private static boolean checkWorktreeState(@NotNull Repository7 environment, @NotNull ConversationContext context, @NotNull Path worktree, @NotNull String operation) throws RepositoryException {
        var normalized = normalizePath(worktree);
        try {
            return isWorktreeRegistered(environment.getConfig(), worktree);
        } catch (RepositoryException exception) {
            var state = WorktreeState.read(environment.getConfig());
            LOG.warn("Invalid Agent worktree state while " + operation + " managed worktree (conversationId='" + context.getConversationId() + "', agentBackend='" + context.getBackend().getId() + "', repositoryRoot='" + context.getRepository().getPath() + "', repoCommonRoot='" + context.getRepository().getRepoDir()
                    + "', repositoryAdminRoot='" + environment.getConfig().getCommonDir() + "', requestedWorktree='" + worktree + "', normalizedWorktree='" + normalized + "', registeredWorktrees=" + (state == null ? null : state.getRegisteredWorktrees()) + ", worktreeStateError='" + (state == null ? null : state.getError()) + "')");
            throw exception;
        }
    }

    private static @NotNull Path normalizePath(@NotNull Path path) {
        return path.toAbsolutePath().normalize();
    }

    /**
     * Null when the branch ref does not resolve, which callers treat as the branch being absent.
     */
    private static @Nullable CommitId findLauncherBranch(@NotNull Repository7 launcherEnvironment, @NotNull BranchRef2 launcherRef) {
        return launcherEnvironment.getConfig().resolveRevision(launcherRef);
    }

    /**
     * A missing factory is reported as IOException so that runAgent records it as a FAILED status
     * rather than crashing the executor task.
     */
    private static @NotNull ClientEnvironmentFactory requireClientFactory(@Nullable ClientEnvironmentFactory clientEnvironments, @NotNull AgentRun run) throws IOException {
        if (clientEnvironments != null)
            return clientEnvironments;
        throw new IOException("Agent launcher context requires a client environment factory for conversation " + run.getContext().getConversationId() + ".");
    }

    /**
     * Launcher steps need a conversation-backed run; a run without one fails with IOException,
     * ending as FAILED.
     */
    private static @NotNull ConversationContext requireWorktreeContext(@NotNull AgentRun run) throws IOException {
        var context = run.getConversation();
        if (context != null)
            return context;
        throw new IOException("Agent launcher context requires a conversation-backed run.");
    }

    /**
     * Precedence: cancellation beats everything, then an unsuccessful command result, then an
     * error in the loaded worktree information; only when none applies is the run COMPLETED.
     */
    private static @NotNull AgentRunStatus resolveStatus(@NotNull AgentRun run, @NotNull OutputChunk result, @Nullable CommandLine worktree) {
        if (run.getCancelToken().isCancelled())
            return AgentRunStatus.CANCELLED;
        if (!result.isSuccessful())
            return AgentRunStatus.FAILED;
        if (worktree != null && worktree.isError())
            return AgentRunStatus.FAILED;
        return AgentRunStatus.COMPLETED;
    }
}
