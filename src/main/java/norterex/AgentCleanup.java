/*
 * Deletes the local artifacts of Agent conversations in two phases. `plan` checks each deletion
 * request and records what exists for it (managed worktree, notes, thread directory) as an
 * `EntryPredicates`, and wraps the results in a `ListBackedSource`. `execute` takes that plan and
 * cleans each entry in order: it removes the worktree, then the notes, then unregisters the run,
 * then schedules metadata deletion. Failures during planning abort the whole plan. Failures during
 * execution are collected per conversation. The run registry, the repository factory, the note
 * remover and the metadata store are shared by both phases.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Prepares and executes deletion of local Agent conversation artifacts.
 */
public class AgentCleanup {

  private static final Logger LOG = LoggerFactory.getLogger("norterex.agent.cleanup");

  /**
   * Instance-wide switch for note deletion. When false, planning never opens a repository to look
   * for notes, and removeNotes refuses no matter what execute is passed.
   */
  private final boolean deleteNotes;
  private final @NotNull AgentRunStore agentRegistry;
  private final @NotNull ClientEnvironmentFactory clientFactory;
  /**
   * Called only from removeNotes, and only for entries whose notes were found at planning time.
   */
  private final @NotNull RemovalCheck noteRemover;
  /**
   * Receives scheduleDeletion as the last step for each conversation, after the worktree and notes
   * are gone.
   */
  private final @NotNull AgentPendingDeletions metadataStore;

  /**
   * Resolves an optional path nested within a parent directory.
   */
  public static @Nullable Path resolve(@Nullable Path parent, @NotNull String child) {
    return AgentPaths.resolveOptionalSubPath(parent, child);
  }

  /**
   * Creates the note removal action; it removes nothing unless notes are deleted and a workflow executor is given.
   */
  static @NotNull RemovalCheck createCleanupAction(boolean deleteNotes, @NotNull ClientEnvironmentFactory clientFactory, @Nullable WorkflowExecutor workflowExecutor) {
    // The lambda captures the factory and executor, so every later removeIfExists call opens its
    // own repository through removeConversationNotes.
    RemovalCheck noteRemover = deleteNotes && workflowExecutor != null
        ? (conversation, request) -> removeConversationNotes(clientFactory, workflowExecutor, conversation, request)
        : RemovalCheck.NEVER;
    return noteRemover;
  }

  /**
   * Creates a cleanup planner for the given Agent registry and repository access.
   */
  AgentCleanup(boolean deleteNotes, @NotNull AgentRunStore agentRegistry, @NotNull ClientEnvironmentFactory clientFactory,
               @NotNull RemovalCheck noteRemover, @NotNull AgentPendingDeletions metadataStore) {
    this.deleteNotes = deleteNotes;
    this.agentRegistry = Check.nonNull(agentRegistry);
    this.clientFactory = Check.nonNull(clientFactory);
    this.noteRemover = Check.nonNull(noteRemover);
    this.metadataStore = Check.nonNull(metadataStore);
  }

  /**
   * Prepares all requested conversations for cleanup.
   */
  public @NotNull ContextSource2 plan(@NotNull ConversationRef conversation,
                                                     @NotNull List<DeletionRequest> requests) throws ContextualException {
    // An empty request list gives a plan with no entries, so execute loops zero times and reports
    // progress 0 of 0.
    if (requests.isEmpty()) {
      return new ListBackedSource(this, conversation, List.of());
    }

    // Entries keep the request order. The first request whose preparation throws aborts the whole
    // plan, and no partial plan is returned.
    List<EntryPredicates> predicates = new ArrayList<>(requests.size());
    for (DeletionRequest request : requests) {
      predicates.add(prepareConversation(conversation, request));
    }
    return new ListBackedSource(this, conversation, predicates);
  }

  private @NotNull EntryPredicates prepareConversation(@NotNull ConversationRef conversation,
                                                    @NotNull DeletionRequest request) throws ContextualException {
    try {
      // A running conversation is rejected before any path is inspected. The IOException is turned
      // into a PREPARATION failure below.
      checkNotActive(request.getConversationId());
      // The default path is computed even when the request keeps the worktree. It is stored in the
      // entry alongside the managed path.
      Path defaultWorktree = AgentPaths.resolveWorktreePath(
          conversation.getPath(), conversation.getRepoDir(),
          request.getConversationId(), request.deletesWorktree());
      // Only a managed worktree is kept here. A null value later makes deleteWorktree return false
      // without touching anything.
      Path worktree = isManagedWorktree(request, defaultWorktree) ? defaultWorktree : null;
      // When the conversation's own path is that worktree, withWorktree may re-root it at the
      // parent of its repo dir. Later repository access then goes through that parent instead of
      // the worktree.
      ConversationRef target = worktree != null
          ? withWorktree(conversation, worktree)
          : conversation;
      // Short-circuits, so no repository is opened when note deletion is off for this instance.
      boolean hasNotes = deleteNotes && hasNotes(target, request);
      // The thread directory is resolved from the original conversation's repo dir, not from the
      // possibly re-rooted target.
      Path threadDir = AgentPaths.resolveOptionalSubPath(conversation.getRepoDir(), request.getConversationId());
      return new EntryPredicates(
          request, target, defaultWorktree, threadDir, worktree, hasNotes);
    } catch (IOException | RepositoryException e) {
      // Covers the IOException from the activity check and path comparison, and the
      // RepositoryException from the note lookup.
      throw new ContextualException(new ErrorContext(request, ArtifactKind.PREPARATION, AgentRunSupport.errorMessage(e)), e);
    }
  }

  /**
   * Cleans up each prepared conversation, collecting failures instead of stopping at the first one.
   */
  final @NotNull CleanupRequest execute(@NotNull ListBackedSource plan, boolean deleteNotes,
                                                      boolean deleteWorktree, @NotNull Action3 progress, @NotNull CancelToken stopCondition) throws CancellationException2 {
    List<CleanupEntry> cleaned = new ArrayList<>();
    List<ErrorContext> failures = new ArrayList<>();
    List<EntryPredicates> entries = plan.getEntries();
    for (int i = 0; i < entries.size(); i++) {
      // Cancellation is checked before each entry. Throwing here discards the entries cleaned so
      // far, because no result is returned.
      CancellationException2.throwIfCancelled(stopCondition);

      EntryPredicates entry = entries.get(i);
      // The text is 1-based and the bar is 0-based. For example, the second of 3 entries shows
      // "2/3" while the bar stands at 1 of 3.
      progress.setText(progressMessage(entry.getRequest(), i + 1, entries.size()));
      progress.setProgress(i, entries.size());
      LOG.info("Starting Agent cleanup (conversationId='" + entry.getRequest().getConversationId() + "', deleteNotes=" + deleteNotes + ", deleteWorkingTree=" + deleteWorktree + ")");
      try {
        // A CleanupException only records this conversation's failure and the loop moves on. Other
        // exceptions end the whole run.
        cleaned.add(cleanupConversation(entry, deleteNotes, deleteWorktree, stopCondition));
      } catch (CleanupException e) {
        LOG.error("Agent cleanup failed for conversation '" + e.getFailure().getRequest().getConversationId() + "': " + e);
        failures.add(e.getFailure());
      }
    }
    // The bar is set to complete even when some conversations failed.
    progress.setProgress(entries.size(), entries.size());
    return new CleanupRequest(plan.getOwner(), cleaned, failures, false);
  }

  private @NotNull CleanupEntry cleanupConversation(@NotNull EntryPredicates entry, boolean deleteNotes,
                                                 boolean deleteWorktree, @NotNull CancelToken stopCondition) throws CleanupException {
    DeletionRequest request = entry.getRequest();
    // The order matters. If the worktree step throws, the notes stay, the run stays registered and
    // no metadata deletion is scheduled for this conversation.
    boolean worktreeDeleted = deleteWorktree(entry, deleteWorktree, stopCondition);
    boolean deletedNotes = removeNotes(entry, deleteNotes);
    // The run leaves the registry before metadata scheduling, so a METADATA failure below leaves
    // it already unregistered.
    unregisterAgent(request.getConversationId());

    try {
      metadataStore.scheduleDeletion(entry.getConversation(), request);
    } catch (IOException e) {
      throw cleanupError(request, ArtifactKind.METADATA, e);
    }
    return new CleanupEntry(
        request, entry.getConversation(), entry.getWorktreePath(),
        deletedNotes, worktreeDeleted);
  }

  /**
   * Deletes the managed worktree. Returns false if there is none or it is not
   * registered with Git.
   */
  private boolean deleteWorktree(@NotNull EntryPredicates entry, boolean deleteWorktree,
                                 @NotNull CancelToken stopCondition) throws CleanupException {
    Path worktreePath = entry.getWorktreePath();
    // A plan entry without a managed worktree reports false, whatever the caller asked for.
    if (worktreePath == null) {
      return false;
    }
    // A managed worktree that the caller chose to keep is reported as a WORKTREE failure, so the
    // rest of this conversation's cleanup is skipped.
    if (!deleteWorktree) {
      throw cleanupError(entry.getRequest(), ArtifactKind.WORKTREE, new IOException(
              "Deleting the Agent session without deleting its managed worktree is not supported."));
    }

    // Opens the repository at the conversation path, which may be the re-rooted parent. The
    // resource is closed on every exit.
    try (Repository7 repository = clientFactory.createClientEnvironment(new RepositoryLocation(entry.getConversation().getPath()))) {
      Config2 config = repository.getConfig();
      // An unregistered directory is left on disk and counted as not deleted.
      if (!AgentRunSupport.isWorktreeRegistered(config, worktreePath)) {
        return false;
      }
      // The dirty check runs before removal. Its RepositoryException becomes a WORKTREE failure in
      // the outer catch.
      if (!AgentRunSupport.isRemovable(worktreePath, repository, stopCondition)) {
        throw new RepositoryException("The managed Agent worktree contains local or staged changes. " +
            "Commit, stash, or discard them before deleting the Agent session.");
      }
      try {
        repository.getWorktrees().remove(worktreePath, CommandOutput.NULL);
      } catch (RepositoryException e) {
        // Logs the worktree registry state for diagnosis, then rethrows so the outer catch
        // converts the error like any other.
        logWorktreeRemovalFailure(config, entry.getConversation().getPath(), worktreePath, e);
        throw e;
      }
      return true;
    } catch (RepositoryException e) {
      throw cleanupError(entry.getRequest(), ArtifactKind.WORKTREE, e);
    }
  }

  private boolean removeNotes(@NotNull EntryPredicates entry, boolean deleteNotes) throws CleanupException {
    // Three gates must all pass: the instance flag, the per-call flag, and the notes found at
    // planning time.
    if (!this.deleteNotes || !deleteNotes || !entry.hasNotes()) {
      return false;
    }

    try {
      return noteRemover.removeIfExists(entry.getConversation(), entry.getRequest());
    } catch (RepositoryException e) {
      throw cleanupError(entry.getRequest(), ArtifactKind.NOTE, e);
    }
  }

  /**
   * Allows reconciliation only after the runtime process has itself entered a terminal state.
   */
  private void checkNotActive(@NotNull String conversationId) throws IOException {
    AgentRun runtime = agentRegistry.findRun(conversationId);
    // A conversation with no run record passes the check.
    if (runtime != null && runtime.getRecord().getStatus().isRunning()) {
      throw new IOException("Active Agent process must not be deleted: " + conversationId);
    }
  }

  private void unregisterAgent(@NotNull String conversationId) {
    AgentRun runtime = agentRegistry.findRun(conversationId);
    // Only a run whose status reports isNotRunning is removed. A missing run is ignored.
    if (runtime != null && runtime.getRecord().getStatus().isNotRunning()) {
      agentRegistry.remove(runtime.getRunId());
    }
  }

  /**
   * Checks whether any notes entry for the conversation exists.
   */
  private boolean hasNotes(@NotNull ConversationRef conversation, @NotNull DeletionRequest request) throws RepositoryException {
    try (Repository7 repository = clientFactory.createClientEnvironment(conversation)) {
      // Lookups go against the underlying repository of the opened environment.
      EntryLookup lookup = new EntryLookup(repository.getConfig().getRepository());
      RelativePath metadataPath = AgentNotes.parseAgentRef(request.getConversationId());
      // Builds one handle per requested commit and stops at the first commit that has an entry at
      // the conversation's notes path. An empty commit list gives false.
      for (NotesWorkflowHandle workflow : buildRefs(request.getConversationId(), request.getCommits())) {
        if (lookup.find(workflow.getCommit(), metadataPath) != null) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Treats the default worktree path as managed only if worktree deletion was
   * requested and it is a directory containing a `.git` entry.
   */
  private static boolean isManagedWorktree(@NotNull DeletionRequest request, @NotNull Path defaultWorktree) {
    // The .git entry is tested with NOFOLLOW_LINKS, so a symbolic link named .git counts even if
    // its target is missing. The directory test itself follows links.
    return request.deletesWorktree()
        && Files.isDirectory(defaultWorktree)
        && Files.exists(defaultWorktree.resolve(".git"), LinkOption.NOFOLLOW_LINKS);
  }

  private static @NotNull ConversationRef withWorktree(@NotNull ConversationRef conversation, @NotNull Path worktreePath)
      throws IOException {
    // Re-rooting only happens when the conversation is located in the worktree being deleted.
    if (!isSameDirectory(conversation.getPath(), worktreePath)) {
      return conversation;
    }
    Path sessionDir = conversation.getRepoDir();
    if (sessionDir == null) {
      return conversation;
    }
    Path parent = sessionDir.getParent();
    // Example: with repo dir /w/s, parent /w differs from worktree /w/s/t. The new context is
    // built on /w and keeps /w/s as its repo dir.
    if (parent != null && !isSameDirectory(parent, worktreePath)) {
      return new ParentRootContext(parent, sessionDir, conversation.getContext());
    }
    return conversation;
  }

  private static boolean isSameDirectory(@NotNull Path left, @NotNull Path right) throws IOException {
    try {
      // isSameFile throws NoSuchFileException when either path is missing. Any other IOException
      // propagates to the caller.
      return Files.isSameFile(left, right);
    } catch (NoSuchFileException e) {
      // A missing path cannot be resolved, so compare the normalized paths instead.
      return left.toAbsolutePath().normalize().equals(right.toAbsolutePath().normalize());
    }
  }

  private static @NotNull List<NotesWorkflowHandle> buildRefs(@NotNull String conversationId,
                                                           @NotNull List<CommitId> commits) {
    // The notes path and UUID are parsed once and shared by every handle.
    RelativePath metadataPath = AgentNotes.parseAgentRef(conversationId);
    UUID id = UuidCodec.parseUuid(conversationId);
    // Produces one handle per commit, in commit order. Stream.toList returns an unmodifiable list.
    return commits.stream()
        .map(commit -> WorkflowManager2.createWorkflowWithId(
            metadataPath, commit, "agent", id))
        .toList();
  }

  private static boolean removeConversationNotes(@NotNull ClientEnvironmentFactory clientFactory,
                                                 @NotNull WorkflowExecutor workflowExecutor,
                                                 @NotNull ConversationRef conversation,
                                                 @NotNull DeletionRequest request) throws RepositoryException {
    // Becomes true as soon as any one workflow is removed. The branch check below depends on it.
    boolean deleted = false;
    CommandOutput out = CommandOutput.NULL;
    try (Repository7 repository = clientFactory.createClientEnvironment(conversation)) {
      EntryLookup lookup = new EntryLookup(repository.getConfig().getRepository());
      WorkflowManager2 workflowManager = new WorkflowManager2(repository);
      for (NotesWorkflowHandle workflow : buildRefs(request.getConversationId(), request.getCommits())) {
        // Commits without a notes entry for this conversation are skipped rather than treated as
        // errors.
        if (lookup.find(workflow.getCommit(), AgentNotes.parseAgentRef(request.getConversationId())) == null) {
          continue;
        }
        // The stored workflow is read back before removal, and the read copy is what the listener
        // receives.
        workflow = workflowManager.readWorkflow(workflow);
        workflowManager.removeWorkflow(workflow, out);
        deleted = true;

        Path workflowDir = conversation.getRepoDir();
        if (workflowDir != null) {
          // The listener is notified once per removed workflow, and only when the conversation has
          // a repo dir.
          workflowExecutor.getListener(workflowDir).onWorkflowUpdated(workflow);
        }
      }
      if (deleted) {
        BranchRef2 branchName = EntryLookup.branchOf(AgentNotes.parseAgentRef(request.getConversationId()));
        Repository6 repo = repository.getConfig().getRepository();
        var branchTrg = repo.resolveRevision(branchName);
        var tree = repo.readTreeCached(branchTrg);
        // Compares the branch tree with the id of a tree with no entries. The notes branch is
        // deleted only once nothing is left on it.
        if (tree.getTreeId().equals(ObjectHasher.hash(ObjectType.tree, new byte[0], repo.getRefParser()))) {
          repository.getBranches().delete(branchName, out);
        }
      }
    }
    // The result is true when any workflow was removed, whether or not the branch was deleted.
    return deleted;
  }

  private static void logWorktreeRemovalFailure(@NotNull Config2 config, @NotNull Path mainDir,
                                                @NotNull Path worktreePath, @NotNull RepositoryException e) {
    WorktreeState worktreeState = WorktreeState.read(config);
    // WorktreeState.read may give null, so that case gets its own message without the state
    // fields.
    if (worktreeState == null) {
      LOG.error("Failed to remove managed Agent worktree (mainDir='" + mainDir + "', worktree='" + worktreePath + "', repositoryAdminRoot='" + config.getGitDir() + "', worktreeState=<null>): " + e);
    } else {
      LOG.error("Failed to remove managed Agent worktree (mainDir='" + mainDir + "', worktree='" + worktreePath + "', repositoryAdminRoot='" + config.getGitDir() + "', worktreeStateMainDir='" + worktreeState.getMainDir() + "', registeredWorktrees=" + worktreeState.getRegisteredWorktrees() + ", worktreeStateError='" + worktreeState.getError() + "'): " + e);
    }
  }

  private static @NotNull String progressMessage(@NotNull DeletionRequest request, int index, int total) {
    // Example: the third of 5 requests reads "Deleting Agent cleanup 3/5: " followed by the
    // conversation id.
    return "Deleting Agent cleanup " + index + "/" + total + ": " + request.getConversationId();
  }

  private static @NotNull CleanupException cleanupError(@NotNull DeletionRequest request, @NotNull ArtifactKind kind,
                                                        @NotNull Exception e) {
    // Shared by the worktree, note and metadata steps. The message is derived from the exception,
    // which is also kept as the cause.
    return new CleanupException(new ErrorContext(request, kind, AgentRunSupport.errorMessage(e)), e);
  }
}
