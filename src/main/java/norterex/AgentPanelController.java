/*
 * Builds and wires the agent panel. It creates the view from saved settings, one shortcut-bound
 * run action per registered agent, and subscriptions to the note workflow and the workflow
 * manager. Agent runs opened through the command handler get an AgentEventForwarder, which selects
 * their results in the session. The runActions map, keyed by agent, is shared by createRunActions,
 * updateRunActions, getActions and dispose. dispose disables the actions and runs the callbacks
 * returned at registration.
 */
package norterex;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentPanelController {
	@NotNull
	final com.miratra.norterex.AppContext context;
	@NotNull
	final StateProvider settings;
	@NotNull
	private final AgentViewPanel view;
	@NotNull
	final AgentSession2 listener;
	/**
	 * Maps each agent to its AgentRunAction. It is filled once in the constructor and cleared in
	 * dispose.
	 */
	@NotNull
	private final Map runActions;
	@NotNull
	private final Runnable disposeTask;
	@NotNull
	private final Runnable unsubscribeTask;

	public AgentPanelController(@NotNull com.miratra.norterex.AppContext context, @NotNull Path compareDir, @NotNull StateProvider settings, @NotNull DateFormatProvider dateFormat, @NotNull Composite parent, @NotNull Composite statusParent, @NotNull AgentSession2 listener, @NotNull WorkflowManager workflowManager, @NotNull WorktreeManager worktreeManager, @NotNull Runnable onClose, @NotNull RevealCallback onReveal, @NotNull Consumer selectionSettableItem, @NotNull Supplier conversationSupplier, @NotNull BooleanSupplier sessionSelectedEnabledSupplier, @NotNull BooleanSupplier selectionIsRunning, @NotNull Runnable onResetSelection, @NotNull Runnable onRefresh, @NotNull ErrorReporter errorReporter, @NotNull CompareContext compareContext, @NotNull Control swtContext) {
		this.runActions = new HashMap();
		this.context = context;
		this.settings = settings;
		this.listener = listener;
		this.view = new AgentViewPanel(context, compareDir, dateFormat, parent, statusParent, "std.agent.conversationSplit", onClose, selectionSettableItem, conversationSupplier, sessionSelectedEnabledSupplier, selectionIsRunning, onReveal, errorReporter);
		this.view.loadSettings(context.getConfigStore());
		this.createRunActions(compareContext, swtContext);

		// Posts runnables through Cleanup.asyncExec on swtContext, so the command handler's
		// work is deferred through the UI context.
		Consumer coords = (Consumer<Runnable>) (runnable) -> {
			Cleanup.asyncExec(runnable, swtContext);
		};
		ClientEnvironmentFactory store = context.getAgentEnvironment().getGitClient();
		AgentEventForwarder handler = new AgentEventForwarder(this, listener);
		AgentRunOpener agentRunOpener = (run) -> {
			run.attach(handler);
		};
		AgentNoteWorkflow noteWorkflow = this.context.getAgentEnvironment().getNoteWorkflow();
		this.unsubscribeTask = noteWorkflow.registerDialogProvider(() -> {
			return errorReporter;
		});

		// The conversation is fetched on each use. requireNonNull makes a missing conversation
		// fail there instead of passing null on.
		workflowManager.registerHandler(new AgentCommandHandler(this.context, () -> {
			return Objects.requireNonNull((ConversationRef)conversationSupplier.get());
		}, store, errorReporter, coords, this.context.getExecutor(), agentRunOpener, PathFilter.of(worktreeManager)));
		this.disposeTask = noteWorkflow.addRefreshListener((ref) -> {
			// Refreshes only when the selection isn't running and the changed note belongs to the
			// conversation currently shown.
			if (!selectionIsRunning.getAsBoolean() && isSameLocation(ref, (ConversationRef) conversationSupplier.get())) {
				onResetSelection.run();
				onRefresh.run();
			}

		});
	}

	@NotNull
	public Control getControl() {
		return this.view.getControl();
	}

	@NotNull
	public ViewFilter getToolbar() {
		return this.view.getFilter();
	}

	@NotNull
	public Control getStatusControl() {
		return this.view.getStatusControl();
	}

	public void dispose() {
		// Each action is cleared and disabled before the map is emptied, so copies handed out by
		// getActions, or registered with compareContext, are left disabled.
		Iterator actionIterator = this.runActions.values().iterator();

		while(actionIterator.hasNext()) {
			AgentRunAction action = (AgentRunAction)actionIterator.next();
			action.refreshState();
		}

		this.runActions.clear();
		
		this.unsubscribeTask.run();
		this.disposeTask.run();
		this.view.dispose();
	}

	@NotNull
	public ViewType resolveViewMode(@NotNull ModeSelectionController sa) {
		// If agent mode is off while an agent view is selected, the mode falls back to history
		// first, so callers don't get an agent view in that case.
		if (!this.context.getAgentEnvironment().getConfiguration().isAgentModeEnabled() && (sa.getMode() == ViewType.agentFull || sa.getMode() == ViewType.agentCompact)) {
			sa.setMode(ViewType.history, null);
		}

		return sa.getMode();
	}

	public void applyViewMode(@NotNull ViewType rz, @NotNull Runnable runnable) {
		boolean agentModeActive = this.context.getAgentEnvironment().getConfiguration().isAgentModeEnabled();
		// runnable runs only when an agent view is requested while agent mode is off; the view's
		// agent mode is updated in every case.
		if (!agentModeActive && (rz == ViewType.agentFull || rz == ViewType.agentCompact)) {
			runnable.run();
		}

		this.view.setAgentMode(agentModeActive);
	}

	@NotNull
	public Runnable wrapRunnable(@NotNull Runnable runnable) {
		return this.view.wrap(runnable);
	}

	public void setFocus() {
		this.view.setFocus();
	}

	public int getSplitPosition() {
		return this.view.getSplitPosition();
	}

	public void refresh() {
		this.view.refresh();
	}

	/**
	 * Opens the agent pane on the commits and branch of the tab's selection: a new conversation of the first enabled
	 * agent whose runs target them, in the full agent view.
	 */
	public void openCommits(@NotNull List commits, @Nullable String branchName, @NotNull ActionContext actionContext) {
		AgentServices env = this.context.getAgentEnvironment();
		Iterator agentIterator = env.getDetectorHost().getAll().iterator();

		while(agentIterator.hasNext()) {
			Identified agent = (Identified)agentIterator.next();
			if (env.getConfiguration().getAgent(agent).isEnabled()) {
				// the graph gives its rows' commits, the refs panes their ref's commit info
				List revisions = commits.stream().map(commit -> commit instanceof CommitInfo info ? info.getId() : ((CommitEntry)commit).getCommitId()).toList();
				this.view.compose(agent, revisions, branchName != null ? BranchRef2.of(branchName) : null);
				return;
			}
		}
	}

	public void addListener(@NotNull AgentSession2 session) {
		session.attach(this.view);
	}

	@NotNull
	public Collection getActions() {
		// An immutable snapshot, so clearing the map in dispose leaves callers' copies unchanged.
		return List.copyOf(this.runActions.values());
	}

	public void updateRunActions(@NotNull List list, @Nullable BranchRef2 r, @NotNull ActionSink sink) {
		List revisions = List.copyOf(list);
		// Nothing is added when there are neither revisions nor a branch.
		if (!revisions.isEmpty() || r != null) {
			AgentServices env = this.context.getAgentEnvironment();
			Iterator agentIterator = env.getDetectorHost().getAll().iterator();

			while(agentIterator.hasNext()) {
				Identified agent = (Identified)agentIterator.next();
				if (env.getConfiguration().getAgent(agent).isEnabled()) {
					// Agents with a shared action get it refreshed for the new context. An agent
					// without one, for example one added to the registry after construction, gets
					// a one-off RunAgentAction bound to these revisions and branch.
					AgentRunAction action = (AgentRunAction)this.runActions.get(agent);
					if (action != null) {
						action.contextChanged();
						sink.add(action);
					} else {
						sink.add(new RunAgentAction(this, DisplayHelper.format("Run " + env.getDetectorHost().getDisplayName(agent)), agent, revisions, r));
					}
				}
			}

		}
	}

	private void createRunActions(@NotNull CompareContext compareContext, @NotNull Control swtContext) {
		Iterator agentIterator = this.context.getAgentEnvironment().getDetectorHost().getAll().iterator();

		while(agentIterator.hasNext()) {
			Identified agent = (Identified)agentIterator.next();
			Event2 key = AgentRunRegistry.keyFor(agent);
			AgentRunAction action = new AgentRunAction(this, agent);
			compareContext.register(action, key);
			this.runActions.put(agent, action);
			this.context.getAccelerators().register(action);
		}

	}

	private static boolean isSameLocation(@NotNull ConversationRef cd, @Nullable ConversationRef cd2) {
		if (cd2 == null) {
			return false;
		} else {
			Path path = cd.getPath();
			Path otherPath = cd2.getPath();
			// Two references match by path when both have a path, otherwise by id. Equal ids with
			// one missing path match, but two different paths don't match even when the ids are
			// equal.
			return path != null && otherPath != null ? path.equals(otherPath) : cd.getRepoDir().equals(cd2.getRepoDir());
		}
	}
}
