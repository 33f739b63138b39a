/*
 * Holds one repository's current model and refreshes it off the UI thread. Caller requests and
 * file-monitor events are folded by updateTarget into one RefreshTarget with a fresh id. A queued
 * task then runs scheduleRefresh, which skips any target that is no longer the latest and hands
 * loaded models to finishRefresh; that merges in changes made meanwhile, stores the result and
 * notifies listeners on the UI thread. modelState holds the snapshot and target shared by these
 * threads. After a finished active refresh, CommitLoaderStep and CiRefreshStep run one after
 * another in the background through applyRefreshSteps.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.norterex.AppContext;

public final class ModelRepository {

	/**
	 * The model starts as disposedModel itself with target id 0; isDisposed and initRoots tell
	 * this never-opened state from a real dispose by requiring an id above 0. Model refreshes use
	 * the given executor, while refresh steps and file events use the context's executor.
	 */
	public ModelRepository(@NotNull PathChange change, @NotNull AppContext context, @NotNull TaskQueue taskQueue, @NotNull CommitLoader commitLoader,
			@NotNull CiService ciService, @NotNull Executor executor, @NotNull WorktreeManager worktreeManager, @NotNull WorkflowManager workflowManager,
			@NotNull Object repoBinder, @NotNull DisposableTarget guiExecutor, @NotNull ErrorReporter errorReporter) {
		this.context = context;
		this.taskQueue = taskQueue;
		this.ciService = ciService;
		this.refreshQueue = new RefreshQueue(executor);
		this.backgroundQueue = new RefreshQueue(context.getExecutor());
		this.worktreeManager = worktreeManager;
		this.workflowManager = workflowManager;
		// The binder supplies the file operations when it implements FileOperations; otherwise the
		// default ones are used.
		this.fileOperations = repoBinder instanceof FileOperations operations ? operations : FileOperations.DEFAULT;
		this.guiExecutor = guiExecutor;
		this.fileMonitor = new RepoFileMonitor(worktreeManager.getFileMonitor(),
			(immediate, paths, path) -> {
				// Each batch of file events widens the pending target without changing its scope.
				// It is scheduled as forced, so it goes to the model's own refresh queue rather
				// than the task queue.
				var target = updateTarget(immediate, paths, RefreshScope.NONE, null, null, "refreshControllers");

				log.info("file monitor events (target " + target + ")");
				scheduleRefresh(target, true);
			},
			(paths, all) -> {
				// While a refresh step runs in the background, that step decides which changed
				// paths still count.
				var step = refreshStep;
				return step != null ? step.filterPaths(paths, all) : paths;
			},
			context.getExecutor());
		var initialTarget = RefreshTarget.of(0);
		this.disposedModel = ModelSnapshot.of(RepoModel.create(change.getSource(), initialTarget), RepoModel.defaultConfig);
		this.modelState = new ModelState(this.disposedModel, initialTarget);
		this.errorReporter = errorReporter;

		this.commitLoader = commitLoader;
	}

	/** The file operations of the repository's work tree: the tab's binder, which refreshes the tab after each. */
	public @NotNull FileOperations getFileOperations() {
		return fileOperations;
	}

	public RepoModel getModel() {
		return currentModel();
	}

	/**
	 * Stale when the model's scope, a RefreshTarget, has another id than the latest target, or
	 * when a refresh currently holds the gate.
	 */
	public boolean isStale() {
		synchronized (modelState) {
			return ((RefreshTarget) modelState.model().getScope()).id != modelState.target().id || !refreshGate.isIdle();
		}
	}

	public boolean isDisposed() {
		Cleanup.assertEdt();
		synchronized (modelState) {
			return modelState.snapshot() == disposedModel && modelState.target().id > 0;
		}
	}

	public void dispose() {
		Cleanup.assertEdt();

		log.info("dispose");

		// Queued refreshes are dropped first. The new target id then makes any refresh already
		// running obsolete, so its result is skipped in scheduleRefresh or in finishRefresh.
		refreshQueue.clear();

		var model = currentModel();

		var root = model.getRepoPaths();
		if (root != null)
			fileMonitor.unwatch(root);

		synchronized (modelState) {
			modelState.transition(disposedModel, RefreshTarget.of(modelState.nextId()), "dispose");
		}
	}

	public void setGraphSeeds(@NotNull GraphSeeds seed) {
		Cleanup.assertEdt();

		RefreshTarget target;
		synchronized (modelState) {
			ModelSnapshot snapshot = modelState.snapshot();
			RefreshTarget currentTarget = modelState.target();

			RepoModel model = snapshot.model;

			// Unchanged seeds, or a model that has no graph yet, need no refresh.
			if (seed.equals(snapshot.seeds))
				return;

			if (model.getGraph() == null)
				return;

			// The snapshot keeps the model but carries the new seeds. The target is then renewed
			// with its current values, so a refresh picks the seeds up, and it is scheduled as
			// forced onto the model queue.
			modelState.transition(ModelSnapshot.of(snapshot.model, seed), null, "setGraphSeeds");
			target = updateTarget(currentTarget.forced, currentTarget.paths, currentTarget.scope, null, null, "setGraphSeeds");
		}

		log.info("set graph seeds " + seed + ", (target " + target + ")");
		scheduleRefresh(target, guiExecutor.createShellTarget());
	}

	public void extendGraph() {
		Cleanup.assertEdt();

		RefreshTarget target;
		synchronized (modelState) {
			ModelSnapshot snapshot = modelState.snapshot();
			RefreshTarget currentTarget = modelState.target();

			RepoModel model = snapshot.model;
			if (model.getGraph() == null)
				return;

			// No extension is started while the model's refresh queue reports itself busy.
			if (refreshQueue.isBusy())
				return;

			modelState.transition(ModelSnapshot.of(snapshot.model, snapshot.seeds, 1000), null, "extendGraph");
			target = updateTarget(currentTarget.forced, currentTarget.paths, currentTarget.scope, null, null, "extendGraph");
		}

		log.info("extends graph");
		scheduleRefresh(target, guiExecutor.createShellTarget());
	}

	public void refresh(boolean immediate, @NotNull Collection<ScopedPath> paths, RefreshScope scope) {
		Cleanup.assertEdt();

		// Not forced: pending model-queue work is cleared and the refresh goes to the shared task
		// queue.
		var target = updateTarget(immediate, paths, scope, null, null, "refresh");

		log.info("refresh: commits=" + immediate + ";paths=" + paths.size() + " (target " + target + ")");
		scheduleRefresh(target, false);
	}

	public void addListener(@NotNull ModelListener listener) {
		Cleanup.assertEdt();
		listeners.add(listener);
	}

	public void removeListener(@NotNull ModelListener listener) {
		Cleanup.assertEdt();
		// Removing a listener that was never added fails the check.
		Check.require(listeners.contains(listener));
		listeners.remove(listener);
	}

	public void addObserver(ModelObserver observer) {
		// Observers hear of busy changes and step messages; unlike listeners, adding them is not
		// checked for the UI thread.
		modelObservers.add(observer);
	}

	// A reveal asked for before the graph was ready; it runs once the listeners got the next finished model.
	public void addPendingReveal(@NotNull Runnable reveal) {
		Cleanup.assertEdt();
		pendingReveals.add(reveal);
	}

	public void initialize(@NotNull BiConsumer<RepoModel, ErrorReporter> setLoaded) {
		synchronized (modelState) {
			// Once the model has repo paths, the repository is open and nothing more is done. A
			// second init task that got past this check stops in initRoots.
			if (modelState.model().getRepoPaths() != null) {
				return;
			}
		}

		log.info("initializing model");
		taskQueue.submit(new ModelInitTask(this, guiExecutor, setLoaded));
	}

	public void watch(RepoPaths roots) {
		fileMonitor.watch(roots);
	}

	// Reads where the repository's work tree is and keeps it in the model; null if the model is disposed or has it already.
	@Nullable
	RepoPaths initRoots() throws RepositoryException {
		// The lookup runs outside the lock, and the state is checked again under it. A dispose or
		// another init in the meantime therefore makes this call return null and leave the model
		// alone.
		var root = ConversationRef.rootFor(currentModel().getPath(), FileSystemAccess.create(null, null), OpenMode2.DEFAULT);
		var roots = new RepoPaths(root.getPath());
		synchronized (modelState) {
			var snapshot = modelState.snapshot();
			if (snapshot == disposedModel && modelState.target().id > 0 || snapshot.model.getRepoPaths() != null)
				return null;

			modelState.transition(ModelSnapshot.of(RepoModel.withRepoPaths(snapshot.model, roots, snapshot.model.getScope()), snapshot.seeds), null, "initRoots");
		}
		return roots;
	}

	public EdtTask refreshAndResume(@NotNull RepoPaths roots, @NotNull Set<Path> knownChanges, RefreshScope scope, @Nullable CommitId commitId,
			@Nullable ViewType type, @NotNull ErrorReporter errorReporter) {
		// The refresh runs right away in the calling thread rather than on a queue, and it cannot
		// be cancelled. Its GUI update is only kept, and it is applied when the returned task
		// runs; if no update has arrived by then, the task does nothing.
		var plan = fileMonitor.plan(roots, knownChanges);

		var target = updateTarget(plan.roots(), plan.paths(true, false), scope, commitId, type, "refreshAndResumeFileMonitoring");

		log.info("refresh and resume file monitoring (target " + target + ")");
		var update = new LazyRef<GuiUpdate>();
		try {
			scheduleRefresh(target, CancelToken.NONE, errorReporter, update::set);
		} catch (RepositoryException e) {
			// A failure is logged and shown in a dialog, and the returned task is still given
			// back.
			log.error(e.getMessage());
			guiExecutor.executeInEdt(owner -> ErrorDialogs.showError(e, false, errorReporter));
		}

		return dummy -> {
			var action = update.get();
			if (action != null)
				action.build(null);
		};
	}

	public boolean isWatching() {
		var model = currentModel();
		return fileMonitor.isWatching(Collections.singleton(model.getRepoPaths()));
	}

	/**
	 * Folds a request into the latest target: paths are joined, forced stays set once set, scopes
	 * merge, and a given commit or view replaces the old one. For example, a target with
	 * forced=false and paths {a}, plus immediate=true and paths {b}, becomes forced=true with {a,
	 * b}. Each call takes a new id, so every refresh scheduled for an older target skips itself.
	 */
	RefreshTarget updateTarget(boolean immediate, Collection<ScopedPath> paths, RefreshScope scope, @Nullable CommitId commitId, @Nullable ViewType view,
			@NotNull String reason) {
		RefreshTarget target;
		synchronized (modelState) {
			var currentTarget = modelState.target();

			var updatedPaths = new HashSet<>(currentTarget.paths);
			updatedPaths.addAll(paths);

			var type = view != null ? view : currentTarget.viewType;
			var finalForced = currentTarget.forced || immediate;
			var finalScope = RefreshScope.merge(currentTarget.scope, scope);
			var finalCommitId = commitId != null ? commitId : currentTarget.commitId;

			int id = modelState.nextId();
			target = new RefreshTarget(finalForced, updatedPaths, finalScope, id, finalCommitId, type);

			log.debug("Updating target for " + modelState.model() + " to " + target + ", requested was " + RefreshTarget.describe(id, immediate, scope, paths, null) + ": " + reason);
			modelState.transition(null, target, reason);
		}
		return target;
	}

	private void scheduleRefresh(RefreshTarget target, boolean forced) {
		// Forced requests run on the model's own refresh queue and report errors to the shell.
		// Other requests clear that queue and go to the task queue; the latest target already
		// holds the paths and flags of earlier requests.
		if (forced) {
			scheduleRefresh(target, (guiExecutor.createShellTarget()));
		} else {
			refreshQueue.clear();
			taskQueue.submit(new ModelRefreshTask(this, guiExecutor, target));
		}
	}

	private void scheduleRefresh(@NotNull RefreshTarget target, @NotNull ErrorReporter errorReporter) {
		refreshQueue.submit(new ModelSubmitTask(this, target, errorReporter));
	}

	private @NotNull RepoModel currentModel() {
		RepoModel model;
		// Read under the lock so that a model stored by another thread is seen.
		synchronized (modelState) {
			model = modelState.model();
		}
		return model;
	}

	/**
	 * Loads the model for one target. The gate lets one refresh run at a time, and observers hear
	 * busy from entry until the finally. The target must still be the latest and the model not
	 * disposed, otherwise nothing is loaded. Results, both partial and finished, reach
	 * finishRefresh through the context's callback.
	 */
	void scheduleRefresh(@NotNull RefreshTarget target, @NotNull CancelToken refreshing, @NotNull ErrorReporter reporter, @NotNull Consumer<GuiUpdate> onDone)
			throws RepositoryException {
		logRefresh("waiting to start", target);

		refreshGate.enter();
		try {
			logRefresh("started", target);

			notifyBusy(true);

			// A cancelled task stops before any model work.
			if (refreshing.isCancelled()) {
				logRefresh("stopped", target);
				return;
			}

			ModelSnapshot snapshot;
			synchronized (modelState) {
				snapshot = modelState.snapshot();

				if (modelState.target().id != target.id) {
					log.debug("Skipping obsolete model refresh for " + snapshot.model);

					logRefresh("skipping obsolete", target);
					return;
				}

				if (snapshot == disposedModel) {
					log.debug("Skipping refresh for disposed model " + snapshot.model);

					logRefresh("skipping disposed", target);
					return;
				}
			}

			var ctx = createContext(reporter, snapshot.pending);

			// Tracks the last model this refresh put into the state. finishRefresh compares it
			// with the state to see whether the model was changed meanwhile, and updates it after
			// each result.
			var model = new LazyRef<RepoModel>(snapshot.model);
			var started = model.get();

			var seeds = snapshot.seeds.withCommit(target.commitId);
			// The graph is reloaded when the target is forced, when the scope is active, or when
			// the model has never loaded.
			var withGraph = target.forced || target.scope.isActive() || !started.isLoaded();

			var info = started.getRepoInfo();
			var repoType = RepoKind.of(info);
			// without refs the whole working tree is refreshed
			var paths = started.getRefs() != null || repoType == RepoKind.WITHOUT_REFS ? target.paths : Collections.singleton(new ScopedPath(RelativePath.ROOT, WatchScope.ALL));

			log.debug("Starting refresh of " + started + ", target=" + target);

			logRefresh("progressing", target);

			// Compares the started model's CI with the seeds to be used, which already carry the
			// target's commit.
			boolean ciChanged = !RefreshContext.sameCi(started, seeds);
			GraphSeeds current = started.getConfig();
			// The refresh takes one of three ways. With graph or any paths, the full refresh runs,
			// and seeds are passed only when the graph is reloaded or they differ from the model's
			// config. Otherwise refs are refreshed when CI, refs or seeds changed. Failing both,
			// only the pending work runs.
			if (withGraph || paths.size() >= 1) {
				GraphSeeds finalSeeds = withGraph || !Objects.equals(seeds, current) ? seeds : null;
				ctx.refresh(started, finalSeeds, target, ciChanged, paths, refreshing, (loadedModel, finished) -> finishRefresh(target, onDone, loadedModel, model, seeds, ctx, finished));
			} else {
				var refsChanged = ciChanged || !RefreshContext.sameRefs(started, seeds);
				if (refsChanged || !Objects.equals(current, seeds)) {
					ctx.refresh(started, seeds, target, refsChanged, refreshing, (loadedModel, finished) -> finishRefresh(target, onDone, loadedModel, model, seeds, ctx, finished));
				} else {
					ctx.refresh(started, target, snapshot.pending, refreshing, (loadedModel, finished) -> finishRefresh(target, onDone, loadedModel, model, seeds, ctx, finished));
				}
			}
		} catch (GraphException e) {
			// A GraphException ends the refresh quietly as cancelled, while a RepositoryException
			// goes on to the queued task, which shows it.
			Path path;
			synchronized (modelState) {
				path = modelState.model().getPath();
			}

			log.debug("refresh of " + path + " cancelled");
		} catch (RepositoryException e) {
			logRefresh("failed (" + e.getMessage() + ")", target);

			throw e;
		} finally {
			// Runs on every path after entry, the early returns included, so the busy state and
			// the gate are released.
			notifyBusy(false);
			refreshGate.leave();
		}
	}

	/**
	 * Called from the loading thread for each result. All work happens in the UI thread through a
	 * GuiUpdate handed to onDone, which decides when it is built and with which callback.
	 */
	private void finishRefresh(@NotNull RefreshTarget target, @NotNull Consumer<GuiUpdate> onDone, RepoModel refreshed, @NotNull LazyRef<RepoModel> model, GraphSeeds seeds,
			RefreshContext ctx, boolean finished) {
		logRefresh(finished ? "finished" : "concluded", target);

		guiExecutor.executeInEdt(reporter -> onDone.accept((GuiUpdate) callback -> {
			Cleanup.assertEdt();

			var merged = refreshed;

			GraphSeeds mergedSeeds;
			synchronized (modelState) {
				RefreshTarget currentTarget = modelState.target();
				int id = target.id;

				// A newer request has replaced this target, so the refresh for that target
				// delivers instead.
				if (currentTarget.id != id) {
					log.debug("Dropping obsolete model refresh R" + id + " for " + merged + ", finished=" + finished + ", stateModel=" + modelState.model());
					logRefresh("skipping from GUI", target);
					return;
				}

				var stateModel = modelState.snapshot().model;
				var startModel = model.get();
				// The state holds a model other than the one this refresh last saw, for example
				// after a refresh step stored new CI state. Those provider and CI changes are
				// merged into the loaded model so they are kept.
				if (stateModel != startModel) {
					log.debug("Model has changed since refresh start from " + startModel + " to " + stateModel + " (finished=" + finished + ")");
					merged = mergeProviderState(commitLoader.mergeRoot(merged.getRepoInfo()), merged, startModel, stateModel);
					merged = mergeCiState(merged, startModel, stateModel);
				}

				model.set(merged);

				mergedSeeds = seeds;
				ModelSnapshot snapshot = ModelSnapshot.of(merged, mergedSeeds);

				// A finished refresh replaces the accumulated target by RefreshTarget.of with the
				// same id, so the requests folded in so far count as done. A partial result keeps
				// the target as it is.
				RefreshTarget nextTarget = finished ? RefreshTarget.of(id) : currentTarget;

				modelState.transition(snapshot, nextTarget, finished ? "finishModelRefresh" : "concludeModelRefresh");
			}

			logRefresh("setting to GUI", target);

			// A partial model that fails the strict completeness check is stored but not shown.
			if (!finished && isIncomplete(merged, true)) {
				log.debug("Skipping update for refresh R" + target.id + " for too incomplete model " + merged);
				return;
			}

			var info = merged.getRepoInfo();
			// Without repo info, or for a repository kind without graph, only the callback and
			// dependent worktrees learn of the model; listeners, reveals and refresh steps are
			// left out.
			if (info == null || RepoKind.of(info) == RepoKind.WITHOUT_GRAPH) {
				if (callback != null) {
					callback.accept(merged, reporter);
				}

				worktreeManager.notifyDependents(merged.getPath());
				return;
			}

			checkConsistency(merged);
			markCommitted(merged);

			Revelation revelation;
			// When the context reports a reveal request, the reveal is marked failed and the user
			// is told the graph limit was reached. Otherwise the target's commit and view are
			// passed on to be revealed.
			if (ctx.revealRequested()) {
				revelation = Revelation.FAILED;
				ErrorDialogs.showMessage("stdModelRefreshGraphPerformanceLimitReached", "Reveal", "Revealing the requested commit has failed.",
						"It is not possible to reveal the requested commit in the current graph, because the graph would grow too large.\n\n"
								+ "If you really need to load a large number of old commits, you can adjust this limit in the Preferences, section Low-level Properties, using 'log.graph.refresh.commitLimit'.",
						false, reporter);
			} else
				revelation = new Revelation(target.commitId, target.viewType, false);

			log.info("new state (target " + target + "): " + mergedSeeds + ", finished=" + finished + ", revelation=" + revelation);

			notifyListeners(merged, revelation, finished);
			// Pending reveals run only for a finished model, after the listeners have it.
			if (finished)
				runPendingReveals();
			if (target.scope.isActive() && finished) {
				// Only a finished refresh with active scope starts the background steps: commits
				// first, then CI, which runs quietly when the scope is SILENT.
				List<RefreshStep> steps = List.of(new CommitLoaderStep(commitLoader), new CiRefreshStep(ciService, target.scope == RefreshScope.SILENT));
				applyRefreshSteps(merged, steps, steps, 0);
			}

			if (callback != null) {
				callback.accept(merged, reporter);
			}

			var refs = merged.getRefs();
			// The refresh is registered with the refs id, or with null when the model has no refs.
			worktreeManager.registerRefresh(info, refs != null ? refs.getId() : null);
		}));
	}

	private @NotNull RefreshContext createContext(@NotNull ErrorReporter reporter, int pending) {
		var filterSet = FilterSet.of(new FilterOption(UntrackedMode.untrackedMissing));
		var loader = context.getCiService();
		// A new context is built for each refresh, but nodeCaches is the same registry for all of
		// them.
		return new RefreshContext(filterSet, context.getConfigStore(), lm -> lm.getConfig(), FileSystemAccess.create(null, null), context.getExecutor(), true,
				commitLoader, true, loader, fileOperations, worktreeManager, workflowManager, nodeCaches, pending);
	}

	void notifyListeners(RepoModel model, @NotNull Revelation revelation, boolean finished) {
		Cleanup.assertEdt();
		// A copy is iterated so that a listener may add or remove listeners while being notified.
		var copy = new ArrayList<>(listeners);
		for (var listener : copy) {
			listener.notifyChanged(model, revelation, finished);
		}
	}

	private void runPendingReveals() {
		// The list is cleared before running, so reveals added by a running reveal wait for the
		// next finished model.
		var reveals = new ArrayList<>(pendingReveals);
		pendingReveals.clear();
		reveals.forEach(Runnable::run);
	}

	private void notifyBusy(boolean on) {
		for (var modelObserver : modelObservers) {
			modelObserver.onBusy(on);
		}
	}

	void notifyMessage(@NotNull String message, boolean hint) {
		for (var modelObserver : modelObservers) {
			modelObserver.onMessage(message, hint);
		}
	}

	// Prepares the first step and runs it in the background; steps without state are skipped.
	void applyRefreshSteps(RepoModel model, List<RefreshStep> steps, List<RefreshStep> all, int depth) {
		// steps is what is left of the current round, all is the full list restarted when a step
		// asks again, and depth is the round number. A step without state is skipped
		// synchronously; otherwise the first step runs on the background queue and its task calls
		// back here with the rest. If CI asked again every time, rounds 0 to 9 would run both
		// steps and round 10 would only log the warning.
		if (steps.isEmpty())
			return;

		var names = steps.stream().map(RefreshStep::name).toList();

		if (depth >= 10) {
			log.warn("Could not successfully refresh " + names + " within 10 iterations.");
			return;
		}

		var step = steps.getFirst();
		var pending = steps.subList(1, steps.size());

		var state = step.createState(model, context);
		if (state == null) {
			applyRefreshSteps(model, pending, all, depth);
			return;
		}

		backgroundQueue.submit(new ModelStepTask(this, names, depth, step, model, state, pending, all, steps));
	}

	private static void markCommitted(@NotNull RepoModel model) {
		RepoModel.updateGraph(model, true);
	}

	private static boolean needsRefresh(@NotNull RepoModel model, boolean forced) {
		return isIncomplete(model, false) || !forced && !Check.require(model.getGraph()).isFullyLoaded();
	}

	private static boolean isIncomplete(RepoModel incoming, boolean strict) {
		// Incomplete when repo info is missing, or when refs or graph were loaded for another head
		// commit than the repo info. Strict mode also counts a non-dirty graph as incomplete when
		// the head is known and the graph is not fully loaded or lacks the head's node.
		var model = incoming.getRepoInfo();

		if (model == null)
			return true;

		var refs = incoming.getRefs();

		if (refs != null && !Objects.equals(model.getHeadCommit(), refs.getConversation().getHeadCommit()))
			return true;

		var graph = incoming.getGraph();
		if (graph == null || !Objects.equals(model.getHeadCommit(), graph.getRefSource().getHead()))
			return true;

		var id = model.getHeadCommit();
		if (strict && id != null && !graph.isDirty() && (!graph.isFullyLoaded() || graph.getNode(id) == null))
			return true;

		return false;
	}

	//region Consistency checks

	private static void checkConsistency(RepoModel model) {
		// Runs only in verify mode: graph and refs must belong to the same head commit as the repo
		// info.
		if (!DebugMode.isVerify())
			return;

		var root = Check.require(model.getRepoInfo());
		var graph = Check.require(model.getGraph());

		Check.requireMessage(Objects.equals(root.getHeadCommit(), graph.getRefSource().getHead()), () -> "root=" + root.getHeadCommit() + ";logGraph=" + graph.getRefSource().getHead());

		var commitRef = model.getRefs();
		Check.require(commitRef == null || Objects.equals(root.getHeadCommit(), commitRef.getConversation().getHeadCommit()));
	}

	//endregion

	//region Providers

	static RepoModel mergeProviderState(@Nullable MergeRoot root, @NotNull RepoModel newModel, @NotNull RepoModel model, @NotNull RepoModel latesstModel) {
		// A three-way merge: newModel is the result to keep, model the base it started from, and
		// latesstModel the newest state. Null means the changes diverge and the newest state is
		// dropped. The same instance means there is nothing to add, so newModel is returned
		// unchanged.
		var state = newModel.getProvider().merge(root, model.getProvider(), latesstModel.getProvider());
		if (state == null) {
			log.warn("Diverging change in ProviderState detected; ignoring the latest state: newModel=" + newModel + ",model=" + model + ",latestModel=" + latesstModel);
			return newModel;
		}
		if (state == newModel.getProvider())
			return newModel;

		log.debug("Updating merged ProviderState for " + newModel + " from " + latesstModel);
		return RepoModel.withProvider(newModel, state);
	}

	//endregion

	//region CI

	static RepoModel mergeCiState(@NotNull RepoModel newModel, @NotNull RepoModel model, @NotNull RepoModel latesstModel) {
		// The same three-way merge, applied to the CI state through CiState.merge.
		var state = CiState.merge(newModel.getCi(), model.getCi(), latesstModel.getCi());
		if (state == null) {
			log.warn("Diverging change in CiState detected; ignoring the latest state: newModel=" + newModel + ",model=" + model + ",latestModel=" + latesstModel);
			return newModel;
		}
		if (state == newModel.getCi())
			return newModel;

		log.debug("Updating merged CiState for " + newModel + " from " + latesstModel);
		return RepoModel.withCi(newModel, state);
	}

	//endregion

	//region Logging

	private static void logRefresh(@NotNull String state, @NotNull RefreshTarget target) {
		// The message string is built only when trace logging is on.
		if (!log.isTraceEnabled())
			return;

		log.trace("refreshing " + target.id + ": " + state + ": " + target);
	}

	//endregion

	static final Logger log = LoggerFactory.getLogger("norterex.std.model.manager");

	final Object lock = new Object();

	/**
	 * Held by scheduleRefresh for the whole load, and isStale counts a held gate as stale.
	 */
	private final RefreshGate refreshGate = new RefreshGate(true);
	/**
	 * Shared by the UI, task and background threads; after construction it is read and changed
	 * only while synchronized on it.
	 */
	final ModelState modelState;

	private final AppContext context;
	private final TaskQueue taskQueue;
	final CommitLoader commitLoader;
	private final CiService ciService;

	/**
	 * Receives forced model refreshes from file events, graph seeds and graph extension; dispose
	 * and unforced refreshes clear it.
	 */
	private final @NotNull RefreshQueue refreshQueue;
	/**
	 * Runs the refresh steps, one task per step.
	 */
	private final @NotNull RefreshQueue backgroundQueue;
	private final @NotNull WorktreeManager worktreeManager;
	private final @NotNull WorkflowManager workflowManager;
	private final @NotNull FileOperations fileOperations;
	private final @NotNull NodeCacheRegistry nodeCaches = new NodeCacheRegistry();
	final @NotNull DisposableTarget guiExecutor;

	final RepoFileMonitor fileMonitor;
	/**
	 * Compared by identity: the state holds this very snapshot before init and after dispose.
	 */
	final ModelSnapshot disposedModel;
	private final List<ModelListener> listeners = new ArrayList<>();
	private final List<ModelObserver> modelObservers = new ArrayList<>();
	private final List<Runnable> pendingReveals = new ArrayList<>();
	final @NotNull ErrorReporter errorReporter;

	@Nullable
	volatile RefreshStep refreshStep;


	//region Tasks

	/**
	 * Opens a ModelRepository's repository: reads where its work tree is, starts watching it and loads the model the first time;
	 * the loaded model is handed to the callback in the UI thread.
	 */
	static final class ModelInitTask implements QueuedTask {
		private final @NotNull ModelRepository repository;
		private final @NotNull DisposableTarget guiExecutor;
		private final @NotNull BiConsumer<RepoModel, ErrorReporter> setLoaded;

		ModelInitTask(@NotNull ModelRepository repository, @NotNull DisposableTarget guiExecutor,
					  @NotNull BiConsumer<RepoModel, ErrorReporter> setLoaded) {
			this.repository = repository;
			this.guiExecutor = guiExecutor;
			this.setLoaded = setLoaded;
		}

		@Override
		public String getName() {
			return "Model-Init";
		}

		@Override
		public void run(@NotNull CancelToken token) {
			// Errors are shown in a dialog. A null from initRoots means the repository is disposed
			// or already open, and the task ends.
			ErrorReporter reporter = guiExecutor.createShellTarget();
			try {
				RepoPaths roots = repository.initRoots();
				if (roots == null) {
					return;
				}
				repository.watch(roots);

				// The first load is forced over the whole work tree, and its GUI update is built
				// with setLoaded as the callback.
				RefreshTarget target = repository.updateTarget(true, Set.of(new ScopedPath(RelativePath.ROOT, WatchScope.ALL)), RefreshScope.SILENT,
															   null, null, "initialize");
				repository.scheduleRefresh(target, token, reporter, update -> update.build(setLoaded));
			} catch (RepositoryException e) {
				ModelRepository.log.warn("Could not load " + repository.getModel().getPath() + ": " + e.getMessage());
				guiExecutor.executeInEdt(owner -> ErrorDialogs.showError(e, false, owner));
			} catch (RuntimeException e) {
				ModelRepository.log.error("Refresh failed: " + e.getMessage(), e);
			}
		}
	}

	/** A model refresh queued behind the tab's other repository work; its result goes to the listeners in the UI thread. */
	static final class ModelRefreshTask implements QueuedTask {
		private final @NotNull ModelRepository repository;
		private final @NotNull DisposableTarget guiExecutor;
		private final @NotNull RefreshTarget target;

		ModelRefreshTask(@NotNull ModelRepository repository, @NotNull DisposableTarget guiExecutor, @NotNull RefreshTarget target) {
			this.repository = repository;
			this.guiExecutor = guiExecutor;
			this.target = target;
		}

		@Override
		public String getName() {
			return "Model-Refresh";
		}

		@Override
		public void run(@NotNull CancelToken token) {
			try {
				// The task queue's cancel token is passed on, so a cancelled task stops before
				// loading.
				repository.scheduleRefresh(target, token, guiExecutor.createShellTarget(), update -> update.build(null));
			} catch (RepositoryException e) {
				ModelRepository.log.warn("Refresh " + target + " failed: " + e.getMessage());
				guiExecutor.executeInEdt(owner -> ErrorDialogs.showError(e, false, owner));
			} catch (RuntimeException e) {
				ModelRepository.log.error("Refresh failed: " + e.getMessage(), e);
			}
		}
	}

	/** A model refresh on the model's own queue, reporting failures to the given window. */
	static final class ModelSubmitTask implements QueuedTask {
		private final @NotNull ModelRepository repository;
		private final @NotNull RefreshTarget target;
		private final @NotNull ErrorReporter reporter;

		ModelSubmitTask(@NotNull ModelRepository repository, @NotNull RefreshTarget target, @NotNull ErrorReporter reporter) {
			this.repository = repository;
			this.target = target;
			this.reporter = reporter;
		}

		@Override
		public String getName() {
			return "Model-Submit";
		}

		@Override
		public void run(@NotNull CancelToken token) {
			try {
				repository.scheduleRefresh(target, token, reporter, update -> update.build(null));
			} catch (RepositoryException e) {
				ModelRepository.log.warn("Refresh " + target + " failed: " + e.getMessage());
				repository.guiExecutor.executeInEdt(owner -> ErrorDialogs.showError(e, false, reporter));
			} catch (RuntimeException e) {
				ModelRepository.log.error("Refresh failed: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Runs one refresh step of a model in the background and applies its result in the UI thread: the model is replaced (merged with
	 * what changed meanwhile) and the listeners hear of it; then the remaining steps follow, or all again when the step asks for it.
	 */
	static final class ModelStepTask implements QueuedTask {
		private final @NotNull ModelRepository repository;
		/**
		 * Names of the steps left in this round, this step first; they are used for logging.
		 */
		private final @NotNull List<String> names;
		private final int depth;
		private final @NotNull RefreshStep step;
		private final @NotNull RepoModel model;
		private final @NotNull Object state;
		/**
		 * Steps that follow this one in the current round.
		 */
		private final @NotNull List<RefreshStep> pending;
		/**
		 * The full list, restarted at the next depth when the step asks for another round.
		 */
		private final @NotNull List<RefreshStep> all;
		private final @NotNull List<RefreshStep> steps;

		ModelStepTask(@NotNull ModelRepository repository, @NotNull List<String> names, int depth, @NotNull RefreshStep step,
					  @NotNull RepoModel model, @NotNull Object state, @NotNull List<RefreshStep> pending, @NotNull List<RefreshStep> all,
					  @NotNull List<RefreshStep> steps) {
			this.repository = repository;
			this.names = names;
			this.depth = depth;
			this.step = step;
			this.model = model;
			this.state = state;
			this.pending = pending;
			this.all = all;
			this.steps = steps;
		}

		@Override
		public String getName() {
			return "Model-Step-" + step.name();
		}

		@Override
		public void run(@NotNull CancelToken token) {
			ChangeBatch result;
			// Set only while the step runs, so file events are filtered by it; the finally also
			// clears it when the step fails.
			repository.refreshStep = step;
			try {
				result = step.refresh(model, state, new RefreshRequest(depth, token), text -> repository.notifyMessage(text, true));
			} catch (RepositoryException e) {
				// A failed step counts as no change, and the remaining steps still run.
				ModelRepository.log.warn("Refresh of " + step.name() + " failed: " + e.getMessage());
				result = null;
			} finally {
				repository.refreshStep = null;
			}
			// A cancelled task ends the whole chain, and no later step is started.
			if (token.isCancelled()) {
				return;
			}

			ChangeBatch finalResult = result;
			repository.guiExecutor.executeInEdt(reporter -> apply(finalResult));
		}

		private void apply(ChangeBatch result) {
			Cleanup.assertEdt();
			if (result == null) {
				repository.applyRefreshSteps(model, pending, all, depth);
				return;
			}

			RepoModel refreshed = (RepoModel) result.first;
			// The batch's second value asks for all steps to run again in the next round.
			boolean again = Boolean.TRUE.equals(result.second);
			RepoModel merged;
			synchronized (repository.modelState) {
				ModelSnapshot snapshot = repository.modelState.snapshot();
				// After dispose the result is dropped and the chain ends.
				if (snapshot == repository.disposedModel) {
					return;
				}
				merged = refreshed;
				if (snapshot.model != model) {
					// a refresh replaced the model the step ran on: the step's change goes into the refreshed model, its refs stay
					merged = ModelRepository.mergeProviderState(repository.commitLoader.mergeRoot(snapshot.model.getRepoInfo()), snapshot.model, model, refreshed);
					merged = ModelRepository.mergeCiState(merged, model, refreshed);
				}
				// Seeds and the pending count are kept from the current snapshot.
				repository.modelState.transition(ModelSnapshot.of(merged, snapshot.seeds, snapshot.pending), null, "refreshStep " + step.name());
			}

			ModelRepository.log.info("refreshed " + names.getFirst() + " (round " + depth + ")");
			// Listeners receive each step's result as finished, with nothing to reveal.
			repository.notifyListeners(merged, new Revelation(null, null, false), true);
			if (again) {
				repository.applyRefreshSteps(merged, all, all, depth + 1);
			} else {
				repository.applyRefreshSteps(merged, pending, all, depth);
			}
		}
	}

	//endregion

}
