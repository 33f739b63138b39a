/*
 * Generates AI-written notes for commits and stores them under the git notes refs named in the AI
 * configuration. On a UI state change, initiate reads the repository state on the dispatcher,
 * returns to the UI thread, and starts a background pass only when HEAD or a watched notes ref
 * moved. The background pass filters commits and computes a hunk-stripped diff and its hash for
 * each. It reuses any existing note with a matching hash, or queues a PendingAnnotation that
 * scheduleRunnables runs on virtual threads before writeNote stores the results. repoState is
 * written only on the UI thread, while pendingAnnotations, keyed by config id and commit, is
 * shared across passes under lock.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitAnnotator implements CommitActionProvider {

	static final Logger LOG = LoggerFactory.getLogger("norterex.ai.commitAnnotator");

	/**
	 * Switches that can block each mode, read only when the context is interactive; see
	 * canRunInteractive and canRunBackground.
	 */
	private final static BooleanProp backgroundBlockedProp = new BackgroundBlockedProp();
	private final static BooleanProp interactiveBlockedProp = new InteractiveBlockedProp();

	public static void runStandalone(@NotNull WorkflowManager workflowManager, @NotNull GitContext settings,
			@NotNull ErrorReporter errorReporter) {
		AskAiPage.addAskAiAction(workflowManager, settings, errorReporter);
	}

	/**
	 * Builds the annotator and registers it with the context before handing it out.
	 */
	public static CommitAnnotator create(@NotNull ExecutionContext context,
			@NotNull EditorListener progressSink) {
		CommitAnnotator it = new CommitAnnotator(context, progressSink);
		context.register(it);
		return it;
	}

	/** RepoControls' entry point: the tab's host holds the workflows the annotation notes are pending in. */
	public static CommitAnnotator create(@NotNull RepoRefresher refresher, @NotNull ExecutionContext context,
			@NotNull EditorListener progressSink) {
		// The workflow manager must be set on the context before create so the annotator works
		// against the tab host's workflows.
		context.setWorkflowManager(refresher.getWorkflowManager());
		return create(context, progressSink);
	}

	/** Lets the tab's workflow manager run the "ask-ai" notes. */
	public static void install(@NotNull WorkflowManager workflowManager, @NotNull GitContext context,
			@NotNull ErrorReporter errorReporter) {
		runStandalone(workflowManager, context, errorReporter);
	}

	/**
	 * The tab's state changed: reads the repository's state off the UI thread, then starts
	 * the background annotation with the API keys of the AI settings.
	 */
	@Override
	public void initiate(@Nullable RevealTarget target) {
		// Must run on the UI thread, because the state overload it ends in asserts this too and
		// replaces repoState.
		Cleanup.assertEdt();
		// A null state clears repoState, so addAnnotationAction records nothing and
		// addDropAllNotesAction adds nothing until a state is read again.
		if (target == null || context.getAiSettings().isDisabled()) {
			initiate((AnnotationState) null, null, new ActionList2(), "");
			return;
		}
		ConversationRef conversation = target.getRepository();
		// Reading the state touches the repository, so it runs on the dispatcher; a read failure
		// is only logged, and repoState keeps its previous value.
		context.getDispatcher().execute(() -> {
			AnnotationState state;
			try {
				state = AnnotationState.read(conversation, context, CancelToken.NONE);
			} catch (RepositoryException e) {
				LOG.warn("Initiate: can't read the repository", e);
				return;
			}
			// Hops back to the UI thread with a key provider built from the AI settings as they
			// are at this moment.
			context.getEdtExecutor().execute(() -> initiate(state, ApiKeyProviders.create(context.getAiSettings()), new ActionList2(), ""));
		});
	}

	/** Annotates the selected commits with each commit annotation of the AI configuration. */
	public void annotate(@NotNull List<CommitEntry> commits, @NotNull RevealTarget target, @NotNull ActionContext actionContext) {
		if (commits.isEmpty() || context.getAiSettings().isDisabled()) {
			return;
		}
		// Runnable::run serves as the task sink, so the tasks produced are run in the calling UI
		// callback instead of being queued elsewhere.
		readSelection(target, commits, (state, selection) -> annotateSelection(selection, state, Runnable::run));
	}

	/** Annotates the selected files of a commit. */
	public void annotateFiles(@NotNull CommitEntry commit, @NotNull List files, @NotNull RevealTarget target,
			@NotNull ActionContext actionContext) {
		if (files.isEmpty() || context.getAiSettings().isDisabled()) {
			return;
		}
		// Only one commit is read, so getFirst is that commit; the chosen files go in as the
		// selection argument of annotateAgainst.
		readSelection(target, List.of(commit), (state, selection) -> annotateAgainst(selection.getFirst(), files, state, Runnable::run));
	}

	// reads the repository's state and the commits off the UI thread, then hands them to the UI thread
	private void readSelection(@NotNull RevealTarget target, @NotNull List<CommitEntry> commits,
			@NotNull java.util.function.BiConsumer<AnnotationState, List<Commit2>> then) {
		// The state and every commit tree are read in one background task; selection keeps the
		// order of commits.
		ConversationRef conversation = target.getRepository();
		context.getDispatcher().execute(() -> {
			AnnotationState state;
			List<Commit2> selection = new ArrayList<>();
			try {
				state = AnnotationState.read(conversation, context, CancelToken.NONE);
				// The repository is opened once for all commits and closed by try-with-resources
				// before the callback is posted.
				try (Repository7 repository = context.openRepository(conversation)) {
					for (CommitEntry commit : commits) {
						selection.add(repository.getConfig().getRepository().readTree(commit.getCommitId()));
					}
				}
			} catch (RepositoryException e) {
				// On failure the error is reported through the context and the callback is never
				// called.
				context.reportFailure(e.getMessage(), this);
				return;
			}
			context.getEdtExecutor().execute(() -> then.accept(state, selection));
		});
	}

	// the note's text: its title, then the LLM's answer (a note written before already starts with the title)
	@NotNull
	private static String titled(@NotNull String title, @NotNull String text) {
		// Avoids titling a note twice: for title "Review", text "Review\nok" is kept as is, while
		// "ok" becomes "Review\n\nok"; "Review ok" does not count as titled.
		return text.equals(title) || text.startsWith(title + "\n") ? text : title + "\n\n" + text;
	}

	/**
	 * Queue that runs the background passes submitted by runAsync on the context's dispatcher.
	 */
	final private @NotNull RefreshQueue refreshQueue;
	final @NotNull ExecutionContext context;
	final @NotNull EditorListener progressSink;
	/**
	 * Guards pendingAnnotations, which is read and written from background passes and from the
	 * annotation threads' result handling.
	 */
	private final Object lock = new Object();
	/**
	 * Maps a ChangeBatch of config id and commit to its PendingAnnotation; duplicates found by
	 * essentials hash share the same PendingAnnotation under several keys.
	 */
	private final Map pendingAnnotations = new HashMap();
	/**
	 * Holds existing notes per config; each background pass loads it before looking notes up by
	 * commit, diff hash or essentials hash.
	 */
	final NoteCache noteCache = new NoteCache();

	/**
	 * Last state passed to initiate; compared against the next one to decide whether a new pass is
	 * needed.
	 */
	@Nullable AnnotationState repoState;

	private CommitAnnotator(@NotNull ExecutionContext context,
			@NotNull EditorListener progressSink) {
		refreshQueue = new RefreshQueue(context.getDispatcher());
		this.context = context;
		this.progressSink = progressSink;
	}

	public void initiate(@Nullable AnnotationState repoState, @Nullable ApiKeyProvider apiKeyProvider, @NotNull ActionList2 list, @NotNull String prefix) {
		Cleanup.assertEdt();
		// The previous state is kept before overwriting, because HEAD and notes refs are compared
		// against it below.
		AnnotationState oldRepoState = this.repoState;
		this.repoState = repoState;
		if (repoState == null) {
			LOG.info("Initiate: repoState == null || apiKeyProvider == null");
			return;
		}
		// A non-null state is only valid together with a key provider.
		Check.notNull(apiKeyProvider);
		List<AnnotationConfig> annotations = repoState.getConfig().getEntries();
		if (annotations.isEmpty()) {
			LOG.info("Initiate: no annotations");
			return;
		}
		CommitId newHead = repoState.root().getHeadCommit();
		HeadRefs newHeadRefs = repoState.getHeadRefs();
		// Old values are null on the first call, so the comparison below can never find them
		// equal.
		CommitId oldHead = Nullables.map(oldRepoState, agentContext -> agentContext.root().getHeadCommit());
		HeadRefs oldHeadRefs = Nullables.map(oldRepoState, agentContext -> agentContext.getHeadRefs());
		// The && binds tighter: skip when there is no HEAD, or when HEAD is the same and every
		// notes ref is unchanged; the same HEAD with a moved notes ref still starts a pass.
		if (newHead == null || Objects.equals(oldHead, newHead) && hasUnchangedNotes(newHeadRefs, oldHeadRefs, annotations)) {
			LOG.info("Initiate: HEAD equal: " + newHead);
			return;
		}
		LOG.info("Initiate: Starting to compose message for HEAD commit " + newHead);
		annotateBackground(repoState, annotations, apiKeyProvider);
	}

	public void addAnnotationAction(@NotNull ActionList2 list, @NotNull String prefix) {
		// Without a state the empty configuration is used, so no action is recorded.
		List<AnnotationConfig> configs = repoState != null ?
			repoState.getConfig().getEntries() :
			AiConfigEntry.EMPTY.getEntries();
		if (configs.size() > 0) {
			// The action id is the caller's prefix followed by "commitAnnotation", recorded only
			// if at least one annotation is configured.
			list.record(prefix + "commitAnnotation");
		}
	}

	public void addDropAllNotesAction(@NotNull ActionSink sink) {
		if (repoState == null)
			return;
		sink.add(new DropAllNotesAction(this, "Drop All Notes"));
	}

	/**
	 * Returns silently when the configuration is missing, the context is busy, or the selection is
	 * empty or holds a null item.
	 */
	public void annotateSelection(@NotNull List selection, @NotNull AnnotationState repoState, @NotNull TaskSink taskSink) {
		ConversationRef conversation = repoState.root();
		AiConfigEntry configEntry = repoState.getConfig();
		if (configEntry.getSource() == AiConfigSource.missing) {
			return;
		}
		if (context.isBusy()) {
			return;
		}
		if (selection.isEmpty() || selection.stream().anyMatch(item -> item == null)) {
			return;
		}

		GitContext settings = context.getGitContext(conversation);
		boolean interactive = context.isInteractive();
		// Interactive tasks go through canRunInteractive and background asks through
		// canRunBackground, so both may run for one selection.
		if (canRunInteractive(interactive)) {
			for (AnnotationConfig config : configEntry.getEntries()) {
				// A fresh key provider is created for each configuration entry, so tasks do not
				// share one.
				ApiKeyProvider session = ApiKeyProviders.create(context.getAiSettings());
				boolean isInteractive = config.getMode() == AnnotationMode.INTERACTIVE;
				boolean isPair = config.getScope() == AnnotationScope.PAIR;
				// Pair-scoped entries compare two commits, so they are skipped unless exactly two
				// are selected; with three selected only the other entries run.
				if (isPair && selection.size() != 2)
					continue;
				taskSink.add(new InteractiveAnnotationTask(this, config.getName(), config, isInteractive, selection, isPair, session, repoState, conversation, settings));
			}
		}
		if (canRunBackground(interactive)) {
			AskAiPage.askAi(conversation, selection, null, configEntry, context.getAiSettings(), context, context, progressSink, taskSink, settings, context.getErrorReporter());
		}
	}

	/**
	 * Only the background path is offered here: the target commit goes in as a one-element list
	 * and the selected files as the extra argument.
	 */
	public void annotateAgainst(@NotNull Commit2 target, @NotNull List selection, @NotNull AnnotationState repoState, @NotNull TaskSink taskSink) {
		ConversationRef conversation = repoState.root();
		AiConfigEntry configEntry = repoState.getConfig();
		if (configEntry.getSource() == AiConfigSource.missing) {
			return;
		}
		if (context.isBusy()) {
			return;
		}

		GitContext settings = context.getGitContext(conversation);
		if (canRunBackground(context.isInteractive())) {
			AskAiPage.askAi(conversation, List.of(target), selection, configEntry, context.getAiSettings(), context, context, progressSink, taskSink, settings, context.getErrorReporter());
		}
	}

	/**
	 * Writes notes for the user's selection; force is true throughout, so neither a cached note by
	 * hash nor an existing note stops a new request.
	 */
	void annotateInBackground(@NotNull AnnotationConfig config, @NotNull List selection,
			@NotNull ApiKeyProvider session, @NotNull AnnotationState repoState) {
		// A background note needs both a notes ref and a prompt template, so without them the user
		// gets an info dialog and nothing runs.
		if(!hasNotesRefs(config)) {
			showInfoDialog("sgAiCommitAnnotatorBackgroundModeNotAvailable", "'" + config.getName() + "' cannot run in background mode.",
					"""
						The current configuration entry lacks the required Notes settings, so the annotator cannot run in the background.

						Add Notes-related keys as described in the [https://docs.vendor.example/NorteRex/Latest/Manual/Integrations/AI#ai-commit-annotation documentation], then try again.""",
					context.getErrorReporter());
			return;
		}
		boolean isPair = config.getScope() == AnnotationScope.PAIR;
		ConversationRef conversation = repoState.root();
		// Submitted as interactive so runAsync queues it even while the refresh queue is busy.
		runAsync(() -> {
			List pendingList = new ArrayList();
			boolean refreshNeeded = false;
			try (Repository7 repository7 = context.openRepository(conversation)) {
				Repository6 repository = repository7.getConfig().getRepository();
				if (isPair) {
					// For pair scope the selection resolves to one commit and the parent to diff
					// against; null means the modal diff step gave no result, and the pass ends.
					ResolvedItems resolved = resolveDiffTarget(selection, repository, config.getName(), context.getErrorReporter());
					if (resolved == null)
						return;

					refreshNeeded |= prepareAnnotation(conversation, (Commit2) resolved.commit, (CommitId) resolved.parent, config, repoState, session, repository7, pendingList, true);
				} else {
					// Otherwise each commit is diffed against its first parent, which is null for
					// a root commit.
					for (Commit2 commit : (List<Commit2>) selection)
						refreshNeeded |= prepareAnnotation(conversation, commit, firstParent(commit), config, repoState, session, repository7, pendingList, true);
				}
			} catch (RepositoryException e) {
				// Repository errors are shown and the view is refreshed on the UI thread, and
				// nothing is scheduled.
				context.getEdtExecutor().execute(() -> {
					showError(e.getMessage(), context.getErrorReporter());
					context.refresh(conversation);
				});
				return;
			}
			// prepareAnnotation returns true when it wrote a note right away, which needs a view
			// refresh.
			if (refreshNeeded) {
				context.getEdtExecutor().execute(() -> context.refresh(conversation));
			}
			if (pendingList.size() > 0)
				scheduleRunnables(conversation, repoState.getRepository(), pendingList, true);
		}, true);
	}

	/**
	 * Both values are required later: writeNote needs the notes ref and describeCommit needs the
	 * prompt template, each through Check.notNull.
	 */
	private boolean hasNotesRefs(@NotNull AnnotationConfig config) {
		return config.getNotesRef() != null && config.getPromptTemplate() != null;
	}

	/**
	 * Runs one automatic pass over the commits of the current state for each background
	 * configuration.
	 */
	private void annotateBackground(@NotNull AnnotationState repoState, @NotNull List configs,
			@NotNull ApiKeyProvider apiKeyProvider) {
		runAsync(() -> {

			ConversationRef conversation = repoState.root();
			RevisionAccess repoAccess = repoState.getRepository();
			var commits = collectCommits(repoAccess, repoState.getItems());
			// Union over all applicable configs in collector order: a commit pending for one
			// config but not another is still examined for both below, and the pending check in
			// scheduleRunnables filters the first.
			SequencedSet<CommitId> commitsToAnnotate = new LinkedHashSet();
			List<AnnotationConfig> applicableAnnotations = new ArrayList();
			// First pass under lock: keeps the background configs that have notes settings and
			// gathers commits not already pending for them.
			synchronized (lock) {
				for (AnnotationConfig config : (List<AnnotationConfig>) configs) {
					if (!config.isBackground()) {
						continue;
					}
					if (!hasNotesRefs(config)) {
						LOG.warn("Background annotation for '" + config.getId() + "' is not applicable.");
						continue;
					}
					applicableAnnotations.add(config);

					for (CommitId commit : (List<CommitId>) commits) {
						ChangeBatch key = new ChangeBatch(config.getId(), commit);
						Object pendingAnnotation = pendingAnnotations.get(key);
						if (pendingAnnotation != null) {
							LOG.info("Annotate: " + config.getId() + ": Commit " + commit + ": pending");
							continue;
						}
						commitsToAnnotate.add(commit);
					}
				}
			}

			List pendingList = new ArrayList();
			boolean refreshNeeded = false;
			try (Repository7 repository7 = context.openRepository(conversation)) {
				Repository6 repository = repository7.getConfig().getRepository();
				// The cache must be loaded before the find calls below can answer.
				noteCache.load(applicableAnnotations, repository7);
				// Caches read commits by id so each tree is read once even when several configs
				// examine it.
				Map refToCommit = new HashMap();
				for (AnnotationConfig config : applicableAnnotations) {
					String logPrefix = "Annotate: " + config.getId() + ": ";
					for (CommitId commit : commitsToAnnotate) {
						ChangeBatch key = new ChangeBatch(config.getId(), commit);
						Commit2 change = (Commit2) refToCommit.get(commit);
						if (change == null) {
							change = repository.readTree(commit);
							refToCommit.put(commit, change);
						}
						String currentMessage = change.getMessage().trim();
						Pattern messagePattern = config.getMessagePattern();
						// The pattern must match the whole trimmed message, since matches() is
						// used and not find().
						if (messagePattern != null && !messagePattern.matcher(currentMessage).matches()) {
							LOG.info(logPrefix + "Commit " + commit + ": message does not match");
							continue;
						}
						if (noteCache.find(config, commit) != null) {
							LOG.info(logPrefix + "Commit " + commit + ": note already present");
							continue;
						}
						// A note for another commit with the same essentials hash is copied when
						// it carries a diff-hash, which saves an LLM request.
						String currentHash = NoteCache.keyFor(commit, repository7, config);
						CachedNote similarNote = noteCache.findSimilar(config, currentHash);
						if (similarNote != null) {
							WorkflowAttributes attributes = WorkflowAttributes.parse(similarNote.getNote());
							String diffHash = attributes.get("diff-hash");
							if (diffHash != null) {
								currentMessage = attributes.getMessage();
								LOG.debug(logPrefix + "Commit " + commit + ": add similar note '" + Strings.truncate(currentMessage, 0, 32) + "...'");
								// The copied note is written at once, without adding an action and
								// not marked as empty.
								refreshNeeded |= writeNote(commit, config, describeCommit(change.getId(), null, config), currentMessage, diffHash, false, false, repoAccess, repository7, logPrefix);
								continue;
							}
						}

						boolean isDuplicate = false;
						// Another pending request of the same config with the same essentials hash
						// adopts this key, so one LLM answer serves both commits.
						synchronized (lock) {
							for (ChangeBatch pendingKey : (Set<ChangeBatch>) pendingAnnotations.keySet()) {
								if (!((String)pendingKey.first).equals(key.first))
									continue;
								PendingAnnotation pendingAnnotation = (PendingAnnotation) pendingAnnotations.get(pendingKey);
								if (pendingAnnotation.essentialsHash.equals(currentHash)) {
									LOG.info(logPrefix + "Commit " + commit + ": registering duplicate essentialsHash for " + commit + " as duplicate of " + pendingKey.second);
									pendingAnnotations.put(key, pendingAnnotation);
									isDuplicate = true;
									break;
								}
							}
						}
						if (isDuplicate)
							continue;

						// Not forced, so prepareAnnotation may still reuse a note found by diff
						// hash.
						refreshNeeded |= prepareAnnotation(conversation, change, firstParent(change), config, repoState, apiKeyProvider, repository7, pendingList, false);
					}
				}
			} catch (RepositoryException e) {
				// Repository failures leave the pass as IOException before anything is scheduled.
				throw new IOException(e);
			}

			if (refreshNeeded) {
				context.getEdtExecutor().execute(() -> context.refresh(conversation));
			}
			// Called even with an empty list; scheduleRunnables returns after its first step when
			// nothing is left to run.
			scheduleRunnables(conversation, repoAccess, pendingList, false);
		}, true);
	}

	/**
	 * Returns true only when a note was written right away; otherwise either nothing happens or a
	 * PendingAnnotation is added to pendingList for scheduleRunnables.
	 */
	private boolean prepareAnnotation(@NotNull ObjectReader repoAccess, @NotNull Commit2 commit, @Nullable CommitId parent,
			@NotNull AnnotationConfig config, @NotNull AnnotationState repoState,
			@NotNull ApiKeyProvider apiKeyProvider, @NotNull Repository7 repo, @NotNull List pendingList, boolean force) throws RepositoryException {
		RevisionAccess repoProvider = repoState.getRepository();
		Repository6 repository = repo.getConfig().getRepository();
		String logPrefix = "Annotate: " + config.getId() + ": ";
		CommitId commitId = commit.getId();
		String currentMessage = commit.getMessage().trim();
		ChangeBatch key = new ChangeBatch(config.getId(), commitId);
		int diffLimit = config.getDiffLimit();
		byte[] diffBytes = CommitActionProvider.computeDiff(commitId, parent, null, diffLimit, config.getDiffOptions(), repo);
		String describedCommit = describeCommit(commitId, parent, config);
		String diffHash;
		String diff;
		// A null diff means it exceeded diffLimit: a "<diff too large>" placeholder with an empty
		// hash is written with isEmpty set, so writeNote stores it as resolved (enabled=false).
		if (diffBytes == null) {
			LOG.debug(logPrefix + "Commit " + commit + ": diff too large (limit=" + diffLimit + ")");
			diffHash = "";
			diff = "<diff too large>";
			return writeNote(commitId, config, describedCommit, diff, diffHash, force, true, repoProvider, repo, logPrefix);
		} else {
			diff = new String(diffBytes, StandardCharsets.UTF_8);
			// Hunk headers carry line offsets, so dropping them lets the same change at a shifted
			// position produce the same hash.
			diff = stripHunkHeaders(diff);
			diffHash = sha256Hex(diff);
		}

		// An earlier note with the same diff hash is reused without an LLM request unless the call
		// is forced.
		CachedNote cachedNote = noteCache.findByHash(config, diffHash);
		if (cachedNote != null && !force) {
			var cachedAttrs = WorkflowAttributes.parse(cachedNote.getNote());
			var cachedMessage = cachedAttrs.getMessage();
			LOG.debug(logPrefix + "Commit " + commitId + ": add new note '" + Strings.truncate(cachedMessage, 0, 32) + "...'");
			return writeNote(commitId, config, describedCommit, cachedMessage, diffHash, false, false, repoProvider, repo, logPrefix);
		}

		// The essentials hash is stored so later passes can match duplicates against this pending
		// request.
		String essentialsHash = NoteCache.keyFor(commitId, repo, config);
		pendingList.add(new PendingAnnotation(repoAccess, key, essentialsHash, currentMessage, diff, diffHash, parent, config, apiKeyProvider, context, logPrefix + "Commit " + commitId + ": "));
		return false;
	}

	/**
	 * Runs the queued requests in parallel and writes their answers as notes; force lets existing
	 * notes be replaced.
	 */
	private void scheduleRunnables(@NotNull ConversationRef conversation, @NotNull RevisionAccess repo,
			@NotNull List pendingList, boolean force) throws IOException {
		List runnables = new ArrayList();
		int maxTimeout = 0;
		try (Repository7 repo2 = context.openRepository(conversation)) {
			synchronized (lock) {
				// The configuration is read again from the path, and the notes index built from
				// its notes refs, so the check below sees the notes as they are on disk now.
				AiConfigEntry configEntry = AiConfigEntry.read(Repository.openAt(conversation.getPath(), conversation.getContext()), conversation.getContext());
				HashSet noteTargets = new HashSet(configEntry.getNotesRefs());
				NoteIndex noteIndex = NoteIndex.of(repo2, noteTargets);
				for (PendingAnnotation runnable : (List<PendingAnnotation>) pendingList) {
					ChangeBatch key = runnable.key;
					// Keys already pending, including keys adopted as duplicates, are not run
					// twice.
					if (pendingAnnotations.containsKey(key))
						continue;
					if (noteIndex.hasNote(Check.notNull(runnable.config.getNotesRef()), (CommitId) key.second) && !force) {
						LOG.info(runnable.logPrefix + "Skipping runnable for " + ((CommitId) key.second).toHexString() + " as there exists a note already.");
						continue;
					}
					String currentMessage = runnable.message;
					LOG.debug(runnable.logPrefix + "Scheduling runnable for " + ((CommitId) key.second).toHexString() + " with current message '" + currentMessage + "'.");
					runnables.add(runnable);
					// Registered before any thread starts, so an overlapping pass sees the commit
					// as pending.
					pendingAnnotations.put(key, runnable);
					// The largest timeout of the scheduled configs applies to every join; with
					// timeouts 30000 and 60000 each join waits up to 60000 ms.
					maxTimeout = Math.max(maxTimeout, runnable.config.getTimeout());
				}
			}
		} catch (RepositoryException e) {
			throw new IOException(e);
		}
		if (runnables.isEmpty()) {
			return;
		}
		context.updateProgress(true, annotatingMessage(runnables.size()), this);

		try {
			List runningThreads = new ArrayList();
			ConcurrentHashMap completedAnnotations = new ConcurrentHashMap();
			for (PendingAnnotation annotation : (List<PendingAnnotation>) runnables) {
				// Each request runs on its own virtual thread; the finally block counts it as done
				// even when run throws, so with 5 scheduled and 2 finished the progress reads
				// "Annotating 3 commits".
				Thread thread = Thread.ofVirtual().start(() -> {
					try {
						annotation.run();
					}
					finally {
						completedAnnotations.put(annotation, annotation);
						context.updateProgress(null, annotatingMessage(runnables.size() - completedAnnotations.size()), this);
					}
				});
				runningThreads.add(thread);
			}
			for (Thread thread : (List<Thread>) runningThreads) {
				try {
					// Joins run one after another, so a slow thread delays the waits on later
					// ones; with all timeouts 0, join waits without limit.
					thread.join(maxTimeout);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			// Threads still running after their join are only logged; their outcome is read below
			// as it stands.
			for (Thread thread : (List<Thread>) runningThreads) {
				if (thread.isAlive()) {
					LOG.warn("Thread '" + thread + "' has timed out");
				}
			}
			context.updateProgress(null, DisplayHelper.format("Assigning notes"), this);
			List persisters = new ArrayList();
			synchronized (lock) {
				for (PendingAnnotation annotation : (List<PendingAnnotation>) runnables) {
					String message = annotation.outcome.message;
					ChangeBatch key = annotation.key;
					// The key is removed either way; if another object was stored under it, a
					// newer pass replaced this request and its answer is dropped.
					PendingAnnotation value = (PendingAnnotation) pendingAnnotations.remove(key);
					if (value != annotation) {
						LOG.debug(annotation.logPrefix + "Dropping results, as Runnable isn't actual anymore");
						continue;
					}
					if (message == null) {
						LOG.warn(annotation.logPrefix + "No message has been generated");
						continue;
					}
					// Writing is deferred until a fresh repository is opened outside the lock;
					// each persister returns whether a note was written.
					persisters.add((NoteTask) repo2 -> {
						LOG.debug(annotation.logPrefix + "Add new note '" + Strings.truncate(message, 0, 32) + "...'");
						String describedCommit = describeCommit((CommitId) key.second, annotation.parent, annotation.config);
						// Notes written from LLM answers add an action, unlike copied or cached
						// notes.
						return writeNote((CommitId) key.second, annotation.config, describedCommit, message, annotation.diffHash, true, false, repo, (Repository7) repo2, "Annotate: ");
					});
				}
				LOG.debug("Annotate: : " + pendingAnnotations.size() + " pending annotations remain");
			}

			Counter count = new Counter(0);
			try (Repository7 repo3 = context.openRepository(conversation)) {
				for (NoteTask persister : (List<NoteTask>) persisters) {
					if ((Boolean) persister.apply(repo3)) {
						count.increment();
					}
				}
			} catch (RepositoryException e) {
				throw new IOException(e);
			}
			// Only a pass that wrote at least one note refreshes the view.
			if (count.get() >= 1) {
				context.getEdtExecutor().execute(() -> {
					context.refresh(conversation);
					LOG.info("Annotate: " + count.get() + " notes written");
				});
			}
		} catch (Throwable t) {
			// On any failure the first error reported by an annotation is shown, progress is
			// cleared and the failure is rethrown.
			for (PendingAnnotation annotation : (List<PendingAnnotation>) runnables) {
				String error = annotation.outcome.error;
				if (error != null) {
					context.reportFailure(error, this);
					break;
				}
			}
			context.updateProgress(false, null, this);
			throw t;
		}

		// Only the first error among the outcomes is reported, so several failures produce one
		// message.
		for (PendingAnnotation annotation : (List<PendingAnnotation>) runnables) {
			String error = annotation.outcome.error;
			if (error != null) {
				context.reportFailure(error, this);
				break;
			}
		}
		context.updateProgress(false, null, this);
		synchronized(pendingAnnotations) {
			LOG.debug("Processed " + runnables.size() + " runnables, " + pendingAnnotations.size() + " runnables still pending.");
		}
	}

	/**
	 * Must be called on the UI thread; a non-interactive request is dropped while the queue is
	 * busy, and an interactive one is always queued.
	 */
	private void runAsync(@NotNull Work request, boolean interactive) {
		Cleanup.assertEdt();
		if (refreshQueue.isBusy() && !interactive) {
			return;
		}

		refreshQueue.submit(new RefreshRunnable(this, request));
	}

	/**
	 * Writes one note and returns false without writing when the commit can no longer be reached
	 * from any ref commit.
	 */
	private boolean writeNote(@NotNull CommitId commit, @NotNull AnnotationConfig config,
			@NotNull String commitName, @NotNull String message, @NotNull String diffHash,
			boolean addAction, boolean isEmpty, @NotNull RevisionAccess repoProvider,
			@NotNull Repository7 repo, @NotNull String logPrefix) throws RepositoryException {
		// The reachability walk starts from every ref commit and checks whether the target commit
		// is among them or below them.
		if (!Boolean.TRUE.equals(repoProvider.query(walker -> {
			ReachabilityQuery query = walker.newReachabilityQuery();
			walker.getRefCommits().forEach(c -> query.add(c));
			query.setTarget(commit);
			return query.check();
		}))) {
			LOG.warn(logPrefix + "Commit " + commit + " is not reachable from any refs anymore.");
			return false;
		}

		WorkflowAttributes attributes = WorkflowAttributes.parse(message);
		// The message is parsed into attributes first, so only the message part gets the title and
		// the other attributes stay as they are.
		attributes = attributes.withMessage(titled(commitName, attributes.getMessage()));

		Pattern pattern = config.getResolvePattern();
		// A note is resolved when the resolve pattern matches the whole titled message or when it
		// stands for an oversized diff; resolved notes get enabled=false.
		boolean resolved = pattern != null && pattern.matcher(attributes.getMessage()).matches() || isEmpty;
		attributes = attributes.with("enabled", String.valueOf(!resolved));
		attributes = attributes.with("persistent", "false");
		// The diff hash is stored in the note so later passes can find it by hash or through a
		// similar note.
		attributes = attributes.with("diff-hash", diffHash);
		var notesRef = Check.notNull(config.getNotesRef());
		// The note is recorded as a completed "ai-commit-annotation" workflow on the config's
		// notes ref before the text is written.
		NotesWorkflowHandle handle = WorkflowManager2.createWorkflow(notesRef, commit, "ai-commit-annotation");
		attributes = WorkflowManager2.addWorkflowNote(handle, WorkflowState.COMPLETED, attributes);
		repo.getWorkflowLog().write(notesRef, commit, attributes.toText(), addAction, CommandOutput.NULL);
		// Only unresolved notes tell the workflow listener that a workflow started, and only when
		// an executor is present.
		if (!resolved) {
			WorkflowExecutor executor = context.getWorkflowExecutor();
			if (executor != null) {
				executor.updateListener(repo.getRootTree(), listener -> listener.onWorkflowStarted(handle));
			}
		}
		return true;
	}

	/**
	 * True outside interactive use; inside it, true only while the blocking switch is off.
	 */
	private static boolean canRunInteractive(boolean interactive) {
		return !interactive || !interactiveBlockedProp.getValue();
	}

	private static boolean canRunBackground(boolean interactive) {
		return !interactive || !backgroundBlockedProp.getValue();
	}

	/**
	 * Background mode needs a notes ref; non-background entries may carry neither a message
	 * pattern nor a resolve pattern. Any violation shows an info dialog and returns false.
	 */
	private static boolean validateConfig(@NotNull AnnotationConfig config, @NotNull ErrorReporter errorReporter) {
		try {
			// Background validation
			if (config.getMode() == AnnotationMode.BACKGROUND &&
					config.getNotesRef() == null) {
				throw new InvalidConfigException("For mode '" + AnnotationMode.BACKGROUND.getLabel() + "', 'notesRef' must be configured.");
			}
			// Interactive validation
			if (!config.isBackground()) {
				if (config.getMessagePattern() != null) {
					throw new InvalidConfigException("Mode '" + AnnotationMode.INTERACTIVE.getLabel() + "' can't be combined with 'matchCommitMessageRegex'.");
				}
				if (config.getResolvePattern() != null) {
					throw new InvalidConfigException("Mode '" + AnnotationMode.INTERACTIVE.getLabel() + "' can't be combined with 'resolveNoteRegex'.");
				}
			}
			return true;
		} catch (InvalidConfigException e) {
			showInfoDialog("sgAiCommitAnnotatorInvalidConfiguration", "Commit annotation configuration '" + config.getName() + "' is invalid.",
					e.getMessage() + """


					For details, refer to the [https://docs.vendor.example/NorteRex/Latest/Manual/Integrations/AI#ai-commit-annotation documentation].""",
					errorReporter);
			return false;
		}
	}

	private static void showError(@NotNull String title, @NotNull ErrorReporter errorReporter) {
		ErrorDialogs.showError("sgAiCommitAnnotatorError",
				"Annotate Commits", "Failed to annotate selected commits.",
				title, false, errorReporter, new DialogOption[]{DialogOption.dialogFutherInformation});
	}

	/**
	 * The prompt template is the note's title; for pair scope it gets "(parent...commit)" in the
	 * labels' format, so parent must then be non-null.
	 */
	@NotNull private static String describeCommit(@NotNull CommitId commit, @Nullable CommitId parent,
			@NotNull AnnotationConfig config) {
		String name = Check.notNull(config.getPromptTemplate());
		if (config.getScope() != AnnotationScope.PAIR) {
			return name;
		}
		return name + " (" + CommitLabels.format(Check.notNull(parent)) + "..." + CommitLabels.format(commit) + ")";
	}

	/**
	 * Null for a root commit, and callers then diff against nothing.
	 */
	@Nullable private static CommitId firstParent(Commit2 commit) {
		List parents = commit.getParents();
		return commit.getParentCount() > 0 ? (CommitId)parents.getFirst() : null;
	}

	/**
	 * One commit resolves to itself and its first parent. Two commits use the CommitDiff directly
	 * when trivial, otherwise a modal DiffTask picks the pair, and null comes back if that task
	 * gives nothing. Any other count throws, e.g. "Can't diff 3 commits."
	 */
	@Nullable private static ResolvedItems resolveDiffTarget(@NotNull List selection, @NotNull Repository6 repository,
			@NotNull String configName, @NotNull ErrorReporter errorReporter) throws RepositoryException {
		if (selection.size() == 1) {
			Commit2 commit = repository.readTreeCached(((Commit2)selection.getFirst()).getId());
			return new ResolvedItems(commit, firstParent(commit));
		} else if (selection.size() == 2) {
			Commit2 c1 = (Commit2)selection.get(0);
			Commit2 c2 = (Commit2)selection.get(1);
			CommitDiff commitDiff = CommitDiff.of(c1, c2, repository);
			if (commitDiff.isTrivial()) {
				return new ResolvedItems(commitDiff.getCommit(), commitDiff.getParent().getId());
			}
			DiffTask task = AsyncTask.runModal(() -> new DiffTask(configName, commitDiff, errorReporter));
			if (task == null)
				return null;
			CommitDiff resolvedDiff = task.getResult();
			return new ResolvedItems(resolvedDiff.getCommit(), resolvedDiff.getParent().getId());
		} else {
			throw new RepositoryException("Can't diff " + selection.size() + " commits.");
		}
	}

	@NotNull private static String annotatingMessage(int n) {
		return DisplayHelper.format("Annotating " + n + " commits");
	}

	/**
	 * False on the first call. Otherwise each configured notes ref is compared between old and new
	 * refs, and configs without a notes ref are ignored, so with none at all the result is true.
	 */
	private static boolean hasUnchangedNotes(@NotNull HeadRefs newHeadRefs, @Nullable HeadRefs oldHeadRefs, @NotNull List<AnnotationConfig> configs) {
		if (oldHeadRefs == null)
			return false;
		for (AnnotationConfig config : configs) {
			RelativePath notesRef = config.getNotesRef();
			if (notesRef != null) {
				if (!Objects.equals(newHeadRefs.refValue(NoteIndex.forRef(notesRef)), oldHeadRefs.refValue(NoteIndex.forRef(notesRef))))
					return false;
			}
		}
		return true;
	}

	private static List collectCommits(@NotNull RevisionAccess repoAccess, @NotNull Set items) throws IOException {
		// The items are copied into a HashSet for the collector, and repository errors are wrapped
		// as IOException.
		Set<Object> set = new HashSet<>(items);
		try {
			return repoAccess.query(new CommitCollector(set));
		} catch (RepositoryException e) {
			throw new IOException(e);
		}
	}


	/**
	 * For "@@ -1,2 +1,3 @@\n+a\n" the result is "+a": lines starting with "@@" go, the rest are
	 * joined with "\n", and the whole result is trimmed, including leading whitespace of the first
	 * line.
	 */
	private static String stripHunkHeaders(@NotNull String diff) {
		if (diff.isEmpty()) return diff;
		StringBuilder stripped = new StringBuilder();
		String[] lines = diff.split("\n");
		for (String line : lines) {
			if (!line.startsWith("@@")) stripped.append(line).append("\n");
		}
		return stripped.toString().trim();
	}

	/**
	 * Hex of the SHA-256 digest of the UTF-8 bytes; every Java platform must provide SHA-256, so
	 * the exception branch does not come up in practice.
	 */
	private static String sha256Hex(@NotNull String input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
			return Strings.toHex(hash, false);
		} catch (NoSuchAlgorithmException e) {
			throw new BootstrapException(e);
		}
	}

	/**
	 * Returns the diff limited by the config's diffLimit, decoded as UTF-8, or null when it is
	 * larger.
	 */
	@Nullable
	private static String computeDiff(@NotNull CommitId commit, @Nullable CommitId firstParent,
			@NotNull AnnotationConfig config, @NotNull Repository7 repo) throws RepositoryException {
		int diffLimit = config.getDiffLimit();
		byte[] diffBytes = CommitActionProvider.computeDiff(commit, firstParent, null, diffLimit, config.getDiffOptions(), repo);
		String logPrefix = "Annotate: " + config.getId() + ": ";
		if (diffBytes == null) {
			LOG.debug(logPrefix + "Commit " + commit + ": diff too large (limit=" + diffLimit + ")");
			return null;
		}
		return new String(diffBytes, StandardCharsets.UTF_8);
	}

	private static void showInfoDialog(@Nullable String id, @NotNull String title, @Nullable String message,
			@NotNull ErrorReporter errorReporter) {
		// The dialog is posted asynchronously through Cleanup, so callers are not held up while it
		// is shown.
		Cleanup.asyncExec(() -> ErrorDialogs.showMessage(id, "Annotate Commits", title, message, false, errorReporter));
	}

	public void initiate(@Nullable RewordState state, @Nullable ApiKeyProvider apiKeyProvider, @NotNull ActionList2 list, @NotNull String prefix) {
		// The cast throws ClassCastException if a non-null state is not an AnnotationState.
		initiate((AnnotationState) state, apiKeyProvider, list, prefix);
	}
}
