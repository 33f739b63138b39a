/*
 * Deletes Agent conversation storage in two phases. scheduleDeletion first has AgentStorage
 * persist a deletion marker; schedulePendingDeletions rediscovers such markers on disk. Both feed
 * enqueue, which deduplicates by common root and conversation id and hands a single drainQueue
 * worker to the executor. The worker reads each marker back, resolves its backend, branch and
 * paths, deletes the conversation, runs the backend cleanup command and then removes the expired
 * storage. Any failure is written beside the retained pending directory. queueLock guards the
 * queue, the in-progress key set and the workerActive flag shared by callers and the worker.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

/**
 * Schedules durable cleanup markers for Agent conversation storage and runs the pending cleanups in the background.
 */
public final class AgentPendingDeletions {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.agent.cleanup");
  /**
   * Read on every call to isTimestampCheckEnabled, so changing the setting affects the next
   * deletion without a restart.
   */
  private static final BooleanProp validateTimestampsProp = new AgentTimestampValidationProp();

  /**
   * Whether recorded conversation timestamps should be verified before deleting individual files.
   */
  public static boolean isTimestampCheckEnabled() {
    return validateTimestampsProp.getValue();
  }

  /**
   * Executor used for all pending Agent cleanup work.
   */
  @NotNull
  private final Executor executor;

  /**
   * Notified for each conversation that is scheduled for deletion.
   */
  @NotNull
  private final BiConsumer<ConversationKey2, String> listener;

  /**
   * Turns the backend found by backendLookup into the agent carried by a ProblematicSession.
   */
  @NotNull
  private final AgentSessionStore backendProvider;

  /**
   * Lookup for available Agent backends while rebuilding cleanup requests.
   */
  @NotNull
  private final AgentDetectorHost backendLookup;

  /**
   * Access to Agent runs, used to skip conversations with an active process.
   */
  @NotNull
  private final AgentRunStore conversationStore;

  /**
   * Filesystem layer used to record, scan, and remove durable cleanup markers.
   */
  @NotNull
  private final AgentStorage storage;

  /**
   * Launcher used to execute backend cleanup commands.
   */
  @NotNull
  private final AgentConnector processRunner;

  /**
   * Guards the in-memory deduplication queue shared across calling threads.
   */
  @NotNull
  private final Object queueLock = new Object();

  /**
   * In-memory FIFO queue for pending deletions. Guarded by queueLock.
   */
  @NotNull
  private final Deque<QueuedDeletion> pendingQueue = new ArrayDeque<>();

  /**
   * Pending deletions that are queued or being processed. Guarded by queueLock.
   */
  @NotNull
  private final Set<PendingDeletionKey> inProgress = new HashSet<>();

  /**
   * Whether background processing currently owns the queue. Guarded by queueLock.
   */
  private boolean workerActive;

  /**
   * Creates deletion scheduling and processing bound to the given collaborators.
   */
  public AgentPendingDeletions(
    final @NotNull Executor executor,
    final @NotNull BiConsumer<ConversationKey2, String> listener,
    final @NotNull AgentSessionStore backendProvider,
    final @NotNull AgentDetectorHost backendLookup,
    final @NotNull AgentRunStore conversationStore,
    final @NotNull AgentStorage storage,
    final @NotNull AgentConnector processRunner
  ) {
    this.executor = executor;
    this.listener = listener;
    this.backendProvider = backendProvider;
    this.backendLookup = backendLookup;
    this.conversationStore = conversationStore;
    this.storage = storage;
    this.processRunner = processRunner;
  }

  /**
   * Writes a durable cleanup marker and schedules the derived deletion for processing.
   */
  void scheduleDeletion(
    final @NotNull ConversationRef conversationRef,
    final @NotNull DeletionRequest request
  ) throws IOException {
    // Without a common root there is nowhere to write the marker, so the caller gets an
    // IOException instead of a silent skip.
    final Path commonRoot = conversationRef.getRepoDir();
    if (commonRoot == null)
      throw new IOException("Agent pending deletion requires a repository common root.");

    LOG.info(
      "Scheduling Agent conversation for deletion" +
        " (conversationId='" + request.getConversationId() + "'" +
        ", commonRoot='" + commonRoot + "')"
    );

    final AgentRun run = conversationStore.findRun(request.getConversationId());

    // If the run process is still running, bail out.
    if (null != run && run.getRecord().getStatus().isRunning()) {
      LOG.warn(
        "Ignoring metadata cleanup request for Agent conversation with an active process: '" +
          request.getConversationId() + '\'');
      // Nothing is written, reported or queued for an active run.
      return;
    }

    final Path conversationPath = resolveConversationPath(commonRoot, request.getConversationId());
    final DeletionMarker marker = DeletionMarker.fromRequest(request, conversationPath);
    // The marker JSON is persisted before any deletion work. The boolean result decides below
    // whether this call queues processing.
    final boolean pendingDeletionRequested = storage.moveToPendingDeletion(
      commonRoot,
      marker.getConversationId(),
      marker.serialize()
    );

    // The listener is notified even when the storage call returned false, so observers learn of
    // the request either way.
    listener.accept(new ConversationKey2(conversationRef.getPath(), commonRoot), marker.getConversationId());

    if (pendingDeletionRequested)
      enqueue(conversationRef, commonRoot, marker.getConversationId());
  }

  /**
   * Discovers persisted deletion markers and schedules their processing.
   *
   * Directories that are not recognized as pending deletions are skipped.
   */
  void schedulePendingDeletions(final @NotNull ConversationRef conversationRef) {
    final Path commonRoot = conversationRef.getRepoDir();
    if (commonRoot == null)
      return;

    final Path root = AgentPaths.resolveAgentRoot(commonRoot);
    // A missing agent root, or one that is a symbolic link, means there is nothing to recover.
    if (!Files.isDirectory(root, NOFOLLOW_LINKS))
      return;

    // Ids are collected first and processed only after the directory stream is closed, so listener
    // and enqueue calls never run while the stream is open.
    final List<String> conversationIds = new ArrayList<>();

    try (final DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
      for (final Path child : stream) {
        if (!AgentPaths.isDeletingPath(child))
          continue;
        if (!Files.isDirectory(child, NOFOLLOW_LINKS))
          continue;
        if (!storage.isPendingDeletion(child))
          continue;

        // A name that cannot be turned into a conversation id skips only that child.
        try {
          conversationIds.add(AgentPaths.deletingConversationId(child));
        } catch (final RuntimeException ex) {
          LOG.warn(
            "Ignoring invalid Agent conversation storage directory: " +
              child + ": " +
              ex
          );
        }
      }
    } catch (final IOException ex) {
      LOG.warn(
        "Failed to find pending Agent conversation deletions below '" +
          commonRoot + "': " +
          ex
      );
      // A listing failure abandons the whole scan, so none of the ids found so far are scheduled.
      return;
    }

    for (final String conversationId : conversationIds) {
      listener.accept(
        new ConversationKey2(conversationRef.getPath(), commonRoot),
        conversationId
      );
      enqueue(conversationRef, commonRoot, conversationId);
    }
  }

  private void enqueue(
    final @NotNull ConversationRef conversationRef,
    final @NotNull Path commonRoot,
    final @NotNull String conversationId
  ) {
    // The key is only the common root and conversation id. The same conversation reached through a
    // different ConversationRef counts as a duplicate.
    final PendingDeletionKey key = new PendingDeletionKey(commonRoot, conversationId);
    final boolean startWorker;

    synchronized (queueLock) {
      // A key already queued or being processed is dropped. It leaves inProgress only when
      // processPendingDeletion finishes it.
      if (!inProgress.add(key))
        return;

      pendingQueue.addLast(new QueuedDeletion(key, conversationRef));
      // At most one worker owns the queue. The flag is set under the lock, and the executor is
      // called outside it to avoid holding the lock during submission.
      startWorker = !workerActive;
      if (startWorker)
        workerActive = true;
    }

    if (startWorker)
      executor.execute(this::drainQueue);
  }

  /**
   * Processes queued deletions until the queue is empty, owning the workerActive flag for its duration.
   */
  private void drainQueue() {
    // Each item is processed outside the lock, so new items can be enqueued while a deletion runs.
    while (true) {
      final QueuedDeletion item;
      synchronized (queueLock) {
        item = pendingQueue.pollFirst();
        if (item == null) {
          // Clearing the flag under the same lock that enqueue checks means an item added after
          // this empty poll starts a fresh worker rather than being stranded.
          workerActive = false;
          return;
        }
      }

      try {
        processPendingDeletion(item.getKey(), item.getConversationRef());
      } catch (final RuntimeException ex) {
        // Covers runtime failures escaping processPendingDeletion itself, so one bad item never
        // stops the loop.
        recordFailure(item.getKey(), null, ex);
      }
    }
  }

  private void processPendingDeletion(
    final @NotNull PendingDeletionKey key,
    final @NotNull ConversationRef conversationRef
  ) {
    LOG.info(
      "Picking up pending Agent conversation deletion" +
        " (conversationId='" + key.getConversationId() + "'" +
        ", deletingConversationPath='" + AgentPaths.resolveHomePath(
          key.getCommonRoot(),
          key.getConversationId()
        ) + "')"
    );

    try {
      final String conversationId = key.getConversationId();
      // A null marker means no stored marker was found; nothing is deleted, and the finally block
      // still releases the key for later scheduling.
      final String markerJson = storage.readPendingDeletion(key.getCommonRoot(), conversationId);
      final DeletionMarker marker = markerJson == null
        ? null
        : DeletionMarker.parse(
            markerJson,
            conversationId,
            resolveConversationPath(key.getCommonRoot(), conversationId)
          );
      if (marker != null)
        runPendingDeletion(key, conversationRef, marker);
    } catch (final IOException | RuntimeException ex) {
      recordFailure(key, null, ex);
    } finally {
      // Releasing the key in finally lets a later scan or request queue the same conversation
      // again, including after a failure.
      synchronized (queueLock) {
        inProgress.remove(key);
      }
    }
  }

  private void runPendingDeletion(
    final @NotNull PendingDeletionKey key,
    final @NotNull ConversationRef conversationRef,
    final @NotNull DeletionMarker marker
  ) throws IOException {
    // Resolution failures propagate as IOException to processPendingDeletion and are recorded
    // without session details. Failures from executeCleanup are recorded with the resolved
    // session.
    final ProblematicSession problematicSession = resolveProblematicSession(
      conversationRef,
      marker
    );
    try {
      executeCleanup(problematicSession);
    } catch (final ParseException | RuntimeException | IOException ex) {
      recordFailure(key, problematicSession, ex);
    }
  }

  /**
   * Resolves the currently active backend and managed-worktree paths referenced by a stored deletion marker.
   */
  @NotNull
  private ProblematicSession resolveProblematicSession(
    final @NotNull ConversationRef conversationRef,
    final @NotNull DeletionMarker marker
  ) throws IOException {
    // The stored backend id must match a currently available backend; otherwise the deletion fails
    // and the marker stays on disk.
    final Identified backend = backendLookup.findById(marker.getBackendId());
    if (backend == null)
      throw new IOException("Unknown Agent backend in pending deletion marker: " + marker.getBackendId());

    // Only a local branch is accepted as the execution branch named in the marker.
    final BranchRef2 agentExecutionBranch = BranchRef2.of(marker.getBranchName());
    if (!agentExecutionBranch.isLocalBranch())
      throw new IOException("Agent execution branch in pending deletion marker is not a local branch: " + marker.getBranchName());

    final Path commonRoot = conversationRef.getRepoDir();
    if (commonRoot == null)
      throw new IOException("Agent pending deletion requires a repository common root.");

    // The execution root depends on whether the marker records a managed worktree.
    final Path executionRootPath = AgentPaths.resolveWorktreePath(
      conversationRef.getPath(),
      commonRoot,
      marker.getConversationId(),
      marker.isManagedWorktree()
    );

    return new ProblematicSession(
      marker,
      agentExecutionBranch,
      backendProvider.getAgent(backend),
      commonRoot,
      executionRootPath,
      AgentPaths.resolveHomePath(commonRoot, marker.getConversationId())
    );
  }

  /**
   * Executes backend cleanup and removes the pending deletion directory only after successful completion.
   */
  private void executeCleanup(
    final @NotNull ProblematicSession problematicSession
  ) throws IOException, ParseException {
    final Path problematicSessionRoot =
      problematicSession.getProblematicSessionRoot();

    // The conversation is deleted only if its deleting directory exists. The existence check does
    // not follow symbolic links.
    if (Files.exists(problematicSessionRoot, NOFOLLOW_LINKS)) {
      storage.deleteConversation(
        problematicSession.getCommonRoot(),
        problematicSession.getMarker().getConversationId(),
        isTimestampCheckEnabled()
      );
    }

    final DeletionMarker marker = problematicSession.getMarker();
    // The cleanup command runs with the session's "agent-home" directory below the deleting root.
    // It also gets the marker's session and conversation ids and the execution branch name.
    final LaunchResult deletePrepared = AgentLauncher2.prepareLaunch(
      problematicSession.getBackend(),
      backendLookup,
      problematicSession.getExecutionRootPath(),
      problematicSession.getCommonRoot(),
      problematicSession.getProblematicSessionRoot().resolve(
        "agent-home"
      ),
      marker.getSessionId(),
      marker.getConversationId(),
      problematicSession.getBranch().getName()
    );

    // When no launch is prepared, the command step is skipped and the cleanup goes straight to
    // removing the expired storage.
    if (null != deletePrepared) {
      LOG.info(
        "Invoking Agent cleanup command" +
          " (conversationId='" + marker.getConversationId() + "'" +
          ", commandLine='" + CanonicalPaths.formatCommandLine(deletePrepared.getCommand()) + "'" +
          ", processWorkingDirectory='" + deletePrepared.getDirectory() + "')"
      );

      final OutputChunk result = processRunner.connect(
        deletePrepared,
        new AgentCleanupCallbacks(this),
        CancelToken.NONE
      );

      LOG.info(
        "Agent cleanup command finished" +
          " (conversationId='" + marker.getConversationId() + "'" +
          ", exitCode=" + result.getExitCode() +
          ", successful=" + result.isSuccessful() + ")"
      );

      // A failed command throws before deleteExpiredConversation, so the pending directory stays
      // and the failure is recorded by runPendingDeletion.
      if (!result.isSuccessful())
        throw new IOException("Agent cleanup process failed with exit code " + result.getExitCode() + '.');
    }

    // Reached only after the command succeeded or was not needed. This is the step that removes
    // the pending deletion storage.
    storage.deleteExpiredConversation(problematicSession.getCommonRoot(), marker.getConversationId(), isTimestampCheckEnabled());
    LOG.info(
      "Successfully cleaned up pending Agent conversation deletion" +
        " (conversationId='" + marker.getConversationId() + "'" +
        ", deletingConversationPath='" + problematicSessionRoot + "')"
    );
  }

  /**
   * Persists a diagnostic failure record while keeping the pending directory.
   */
  private void recordFailure(
    final @NotNull PendingDeletionKey key,
    final @Nullable ProblematicSession problematicSession,
    final @NotNull Exception ex
  ) {
    // The detailed description is used when the session was resolved; otherwise only the key and
    // the current storage state are reported.
    final String description = problematicSession != null
      ? describeProblematicSession(problematicSession)
      : describePendingDirectory(key);
    LOG.warn(description + " (pending directory retained): " + ex);
    try {
      storage.recordDeletionFailure(
        key.getCommonRoot(),
        key.getConversationId(),
        formatFailure(description, ex)
      );
    } catch (final IOException failureEx) {
      // A failure to write the record is only logged; the original exception is not rethrown and
      // the worker moves on.
      LOG.warn(
        "Failed to write pending cleanup failure for Agent conversation '" +
          key.getConversationId() + "'; pending directory remains: " +
          failureEx
      );
    }
  }

  /**
   * Builds failure text after a durable pending deletion was found.
   */
  @NotNull
  private static String describePendingDirectory(
    final @NotNull PendingDeletionKey key
  ) {
    final String result = "Failed to clean up Agent workflow storage" +
      " (conversationId='" + key.getConversationId() + "'" +
      ", commonRoot='" + key.getCommonRoot() + "'" +
      ", storageState=" + AgentStorage.describe(
        key.getCommonRoot(),
        key.getConversationId()
      ) + ")";
    return result;
  }

  /**
   * Builds the failure text for a resolved session.
   */
  @NotNull
  private static String describeProblematicSession(
    final @NotNull ProblematicSession problematicSession
  ) {
    final DeletionMarker marker = problematicSession.getMarker();
    final String result = "Failed to clean up Agent workflow storage" +
      " (conversationId='" + marker.getConversationId() + "'" +
      ", sessionId='" + marker.getSessionId() + "'" +
      ", agentBackend='" + marker.getBackendId() + "'" +
      ", managedWorktree=" + marker.isManagedWorktree() +
      ", agentExecutionBranch='" + marker.getBranchName() + "'" +
      ", commonRoot='" + problematicSession.getCommonRoot() + "'" +
      ", executionRootPath='" + problematicSession.getExecutionRootPath() + "'" +
      ", problematicSessionRoot='" + problematicSession.getProblematicSessionRoot() + "'" +
      ", timestampCheckEnabled=" + isTimestampCheckEnabled() +
      ", storageState=" + AgentStorage.describe(
        problematicSession.getCommonRoot(),
        marker.getConversationId()
      ) + ")";
    return result;
  }

  @NotNull
  private static String formatFailure(
    final @NotNull String description,
    final @NotNull Exception ex
  ) {
    // The record holds the description, a blank line, then the full stack trace of the exception.
    final StringWriter details = new StringWriter();
    details.append(description).append("\n\n");
    ex.printStackTrace(new PrintWriter(details));
    return details.toString();
  }

  /**
   * Resolves the storage directory path of a conversation.
   */
  @NotNull
  private static Path resolveConversationPath(
    final @NotNull Path commonRoot,
    final @NotNull String conversationId
  ) throws IOException {
    // Shared by scheduleDeletion and processPendingDeletion, so a marker is created and parsed
    // against the same storage path.
    final Path result = AgentPaths.resolveConversationStorage(
      commonRoot,
      conversationId
    ).getPath();
    return result;
  }
}
