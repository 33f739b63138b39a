package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The full agent view of a repository tab: the list of the repository's agent conversations in the sidebar, and the
 * agents panel (AgentsPanel) with the repository's AgentPane, the selected conversation with its
 * composer in the pane's conversation area. The list follows the AgentManager while agent mode is on; the pane's
 * controls (conversation selector, New/Delete, Model Settings, Prompts, Send/Stop, prompt) hand on to the same
 * conversation state.
 */
final class AgentViewPanel implements RepositoryOwner, AgentPaneController {
    private final @NotNull AgentManager manager;
    private final @NotNull Path root;
    private final @NotNull String splitKey;
    private final @NotNull ConfigStore configStore;
    private final @NotNull Consumer<NewConversationSelection> onSelect;
    private final @NotNull Supplier<ConversationRef> repository;
    private final @NotNull BooleanSupplier active;
    private final @NotNull BooleanSupplier disposed;
    private final @NotNull Runnable onOpen;
    private final @NotNull AppContext context;
    private final @NotNull Composite statusParent;
    private final @NotNull RevealCallback reveal;
    private final @NotNull ErrorReporter errorReporter;
    // the agent process list; its table, for the double click and the view's checks
    private final @NotNull AgentProcessesPanel processes;
    private final @NotNull Table list;
    private final @NotNull ConversationRunner runner;
    private final @NotNull Action2 moreConversations;
    // the agents panel in the view's main area; the tab's repository's pane, and the conversation display in it, once
    // agent mode follows a repository
    private final @NotNull AgentsPanel agents;
    private @Nullable AgentPane pane;
    private @Nullable ConversationDisplay display;
    // the pane's Send/Stop, New, Delete and Model Settings hand on to the shown conversation state
    private final @NotNull ConversationActions actions;
    private final @NotNull Action2 newConversation;
    private final @NotNull Action2 deleteConversation;
    private final @NotNull Action2 modelSettings;
    private final @NotNull List<Runnable> finishedListeners = new ArrayList<>();
    private @Nullable ConversationState shownState;
    private @Nullable Runnable unsubscribeShown;
    private int splitPosition = 750;
    private int running;
    private @NotNull List<NewConversationSelection> conversations = List.of();
    private @Nullable ConversationKey2 key;
    // the conversation shown, selected in the list once the list has it
    private @Nullable String shownId;
    private @Nullable Runnable unsubscribe;
    private boolean agentMode;

    AgentViewPanel(@NotNull AppContext context, @NotNull Path root, @NotNull DateFormatProvider dateFormat,
                   @NotNull Composite parent, @NotNull Composite statusParent, @NotNull String splitKey,
                   @NotNull Runnable onOpen, @NotNull Consumer<NewConversationSelection> onSelect,
                   @NotNull Supplier<ConversationRef> repository, @NotNull BooleanSupplier active,
                   @NotNull BooleanSupplier disposed, @NotNull RevealCallback reveal, @NotNull ErrorReporter errorReporter) {
        AgentServices agents = context.getAgentEnvironment();
        this.manager = agents.agentManager();
        this.root = root;
        this.splitKey = splitKey;
        this.configStore = context.getConfigStore();
        this.onSelect = onSelect;
        this.repository = repository;
        this.active = active;
        this.disposed = disposed;
        this.onOpen = onOpen;
        this.context = context;
        this.statusParent = statusParent;
        this.reveal = reveal;
        this.errorReporter = errorReporter;

        processes = new AgentProcessesPanel(context, dateFormat, parent);
        list = (Table) ((Composite) processes.getControl()).getChildren()[0];
        processes.addListener2(trigger -> {
            if (trigger == SelectionTrigger.USER_SELECTION) {
                onSelectionChanged();
            }
        });
        list.addListener(SWT.DefaultSelection, e -> onOpen.run());

        runner = new ConversationRunner(manager, agents.getGitClient(), repository, () -> !disposed.getAsBoolean(),
                                        run -> showRun(run), errorReporter);
        actions = new ConversationActions(context, manager, runner, () -> shownState, "Send");
        newConversation = Action2.create("New Conversation", this::newConversation);
        newConversation.setToolTip("New Agent conversation");
        deleteConversation = Action2.create("Delete Conversation", this::deleteConversation);
        deleteConversation.setToolTip("Delete the Agent conversation");
        deleteConversation.setEnabled(false);
        modelSettings = Action2.create("Model Settings...", () -> {
            ConversationState conversation = shownState;
            if (conversation != null) {
                ModelSettingsPage.open(context.getAgentEnvironment(), conversation, errorReporter,
                                       () -> !list.isDisposed() && shownState == conversation);
            }
        });
        // the selector's More row goes to the full list
        moreConversations = Action2.create("More...", () -> {
            onOpen.run();
            list.setFocus();
        });
        // a commit selection handed on from the pane opens the log window there (MainFrameController's way)
        this.agents = new AgentsPanel(context, context.getWorktreeManager().getFileMonitor(), this, agents.getGitClient(),
                                      (key, selection, target, anchor) -> target.accept(new LogOpener(key, selection, context, anchor)));
    }

    @Override
    public @NotNull Composite getPanelParent() {
        return statusParent;
    }

    @Override
    public @NotNull AgentPaneController attach(@NotNull ConversationRef repository) {
        return this;
    }

    /** Restores the split between transcript and composer. */
    void loadSettings(@NotNull ConfigStore store) {
        splitPosition = store.getInt(splitKey, 750);
        if (display != null) {
            display.getSplit().setWeights(splitPosition, 1000 - splitPosition);
        }
    }

    @NotNull
    Control getControl() {
        return processes.getControl();
    }

    @NotNull
    Control getStatusControl() {
        return agents.getWidget();
    }

    /** The agent view offers no filter menu. */
    @NotNull
    ViewFilter getFilter() {
        return ViewFilter.NONE;
    }

    /** The transcript's share of the conversation split, in thousandths. */
    int getSplitPosition() {
        if (display == null || display.getControl().isDisposed()) {
            return splitPosition;
        }
        int[] weights = display.getSplit().getWeights();
        int total = weights[0] + weights[1];
        return total > 0 ? weights[0] * 1000 / total : 750;
    }

    /** Follows the repository's conversations while agent mode is on; shows none while it is off. */
    void setAgentMode(boolean enabled) {
        agentMode = enabled;
        processes.setActive(enabled);
        follow();
    }

    /** Reloads the conversation list of the tab's repository. */
    void refresh() {
        follow();
        if (key != null) {
            manager.releaseSession(key);
        }
    }

    // subscribes to the conversation list of the tab's repository when that changed (the subscription loads it)
    private void follow() {
        ConversationRef conversation = agentMode ? repository.get() : null;
        ConversationKey2 newKey = conversation != null ? new ConversationKey2(root, conversation.getRepoDir()) : null;
        if (newKey == null || !newKey.equals(key)) {
            unsubscribeList();
            key = newKey;
            if (newKey != null) {
                // the agents panel's pane of the repository shows its conversations
                agents.getOrCreateAgent(conversation, null);
                unsubscribe = manager.subscribe(newKey, this::setConversations);
            } else {
                setConversations(List.of());
                shownId = null;
                show(null);
            }
        }
    }

    /** Runs the task only while the view is not disposed. */
    @NotNull
    Runnable wrap(@NotNull Runnable runnable) {
        return () -> {
            if (!disposed.getAsBoolean() && !list.isDisposed()) {
                runnable.run();
            }
        };
    }

    void setFocus() {
        list.setFocus();
    }

    /** Shows the conversation of the run and selects it in the list. */
    void showRun(@NotNull AgentRun run) {
        if (list.isDisposed()) {
            return;
        }
        agents.openAgentConversation(run, null);
    }

    @Override
    public void attachRun(@NotNull AgentRun run, boolean select) {
        show(manager.attachLive(run, 0L, null));
        if (select) {
            select(run.getRecord().getConversationId());
        }
    }

    /**
     * Opens a new conversation of the agent whose runs target the commits and branch, and asks the tab to show this
     * view; nothing while agent mode is off or no repository is shown.
     */
    void compose(@NotNull Identified agent, @NotNull List<CommitId> revisions, @Nullable BranchRef2 branch) {
        ConversationRef conversation = repository.get();
        if (!agentMode || conversation == null || list.isDisposed()) {
            return;
        }
        agents.openConversation(conversation, agent, revisions.stream().map(CommitWithLabels::new).toList(), branch, null);
    }

    @Override
    public void openConversation(@NotNull Identified agent, @NotNull List<CommitWithLabels> commits, @Nullable BranchRef2 branch) {
        ConversationRef conversation = repository.get();
        if (conversation == null || list.isDisposed()) {
            return;
        }
        runner.setTargets(commits.stream().map(CommitWithLabels::id).toList(), branch);
        show(manager.openConversation(new ConversationKey2(root, conversation.getRepoDir()), agent));
        shownId = null;
        processes.selectItems(conversations, List.of());
        updateHeader();
        onOpen.run();
        if (pane != null) {
            pane.setSelected(true);
        }
    }

    /** Shows the stored conversation and selects it in the list. */
    void showResult(@NotNull ConversationRef conversation, @NotNull ConversationResult result) {
        if (list.isDisposed()) {
            return;
        }
        agents.sendToAgent(conversation, result, null);
    }

    @Override
    public void send(@NotNull ConversationResult content) {
        String id = content.conversation().conversationId();
        show(manager.openStored(content.ref(), id, 0L, content.getTitle()));
        select(id);
    }

    @Override
    public void cancelAll() {
        ConversationState shown = shownState;
        if (shown != null && shown.getStatus().isBusy()) {
            manager.cancelRun(shown);
        }
    }

    @Override
    public void onFinished(@NotNull Runnable listener) {
        finishedListeners.add(listener);
    }

    @Override
    public int pendingCount() {
        return running;
    }

    @Override
    public void place(@NotNull AgentPane pane) {
        this.pane = pane;
        display = new ConversationDisplay(context, pane.getSettingsArea(), manager, context.getAgentEnvironment().getAgentLookup(),
                                          runner, repository, reveal, errorReporter);
        pane.getSettingsArea().setLayout(new org.eclipse.swt.layout.FillLayout());
        // the pane's own prompt, Prompts, Dictate and Send/Stop compose here: the display shows the transcript alone
        display.showComposer(false);
        // the pane's Dictate records into the pane's prompt through the dictation the compact composer uses
        DictationToggle dictate = pane.getModelSettingsPane();
        DictationController[] dictation = new DictationController[1];
        dictation[0] = new DictationController(context, repository, errorReporter, pane.getControl(), new DictationTarget() {
            public @NotNull Control getControl() { return dictate.getDictateControl(); }
            public void updateState(@NotNull String text, boolean enabled, boolean selected, boolean hold, @NotNull String tip) {
                dictate.updateState(text, enabled, selected, hold, tip);
            }
            public void reset() { dictate.resetRecording(); }
        }, text -> pane.getOutputView().insertAtCursor((String) text), () -> dictation[0].refreshView(true, false), () -> "Agents",
                                               () -> pane.getControl().isDisposed());
        dictation[0].loadSpeechModel();
        dictation[0].refreshView(true, false);
        display.getSplit().setWeights(splitPosition, 1000 - splitPosition);
        show(shownState);
        updateHeader();
    }

    @Override
    public @NotNull Action2 getNewAction() {
        return newConversation;
    }

    @Override
    public @NotNull Action2 getDeleteAction() {
        return deleteConversation;
    }

    @Override
    public @NotNull Action2 getSendAction() {
        return actions.getPrimaryAction();
    }

    @Override
    public @NotNull Action2 getStopAction() {
        return actions.getStopAction();
    }

    @Override
    public @NotNull Action2 getModelSettingsAction() {
        return modelSettings;
    }

    @Override
    public void promptEdited() {
        ConversationState shown = shownState;
        AgentPane shownPane = pane;
        if (shown != null && shownPane != null && !shownPane.getOutputView().getText().equals(shown.getStatus().getConversationKey().prompt())) {
            manager.applyText(shown, shownPane.getOutputView().getText());
        }
    }

    @Override
    public void showConversation(@NotNull String conversationId) {
        select(conversationId);
    }

    void dispose() {
        unsubscribeList();
        show(null);
        if (!list.isDisposed()) {
            configStore.setInt(splitKey, getSplitPosition());
            processes.dispose();
        }
        agents.dispose();
    }

    /** Shows the conversation in the display, and the pane's controls follow its state. */
    private void show(@Nullable ConversationState state) {
        if (unsubscribeShown != null) {
            unsubscribeShown.run();
            unsubscribeShown = null;
        }
        shownState = state;
        if (display != null && !display.getControl().isDisposed()) {
            display.show(state);
        }
        if (state != null) {
            unsubscribeShown = state.subscribe(view -> {
                if (!list.isDisposed()) {
                    followState(view.state());
                }
            });
        }
        followState(state != null ? state.getStatus() : null);
    }

    // the pane's composer (prompt, Send/Stop, Prompts, Model Settings) and Delete follow the shown conversation's state
    private void followState(@Nullable AgentConfig config) {
        actions.updateState(config);
        ConversationState shown = shownState;
        deleteConversation.setEnabled(shown != null && manager.getStored(shown) != null);
        AgentPane shownPane = pane;
        if (shownPane == null || shownPane.getControl().isDisposed()) {
            return;
        }
        PromptEditor prompt = shownPane.getOutputView();
        String text = config != null ? config.getConversationKey().prompt() : "";
        if (!prompt.getText().equals(text)) {
            prompt.setText(text);
        }
        prompt.setEditable(config != null && config.canSend());
        shownPane.setModel(config, preset -> {
            if (shown != null) {
                manager.applySetting(shown, preset);
            }
        });
        // the Prompts menu as the composer fills it (the pane's parameter types are the decompiler's)
        java.util.function.Consumer<OverrideRequest> onOverride = override -> manager.applyOverride(Check.notNull(shown), override);
        java.util.function.Consumer<ReplyRequest> onReply = reply -> manager.applyReply(Check.notNull(shown), reply);
        java.util.function.Consumer<String> onText = newText -> manager.applyText(Check.notNull(shown), newText);
        shownPane.updateModelPane(config, List.of(), config != null, (Consumer) onOverride, (Consumer) onReply, (Consumer) onText,
                                  () -> manager.renameAgent(Check.notNull(shown)));
    }

    /** A new conversation of the first enabled agent on no particular commits. */
    private void newConversation() {
        AgentServices env = context.getAgentEnvironment();
        for (Object agent : env.getDetectorHost().getAll()) {
            if (env.getConfiguration().getAgent((Identified) agent).isEnabled()) {
                openConversation((Identified) agent, List.of(), null);
                return;
            }
        }
    }

    /** Deletes the shown stored conversation once confirmed, through the program's pending deletions. */
    private void deleteConversation() {
        ConversationState shown = shownState;
        ConversationResult stored = shown != null ? manager.getStored(shown) : null;
        if (stored == null || list.isDisposed()) {
            return;
        }
        MessageBox confirm = new MessageBox(list.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
        confirm.setText("Delete Agent Conversation");
        confirm.setMessage("Delete the Agent conversation '" + stored.getTitle() + "'?");
        if (confirm.open() != SWT.YES) {
            return;
        }
        Conversation conversation = stored.conversation();
        SessionSnapshot session = stored.session();
        DeletionRequest request = new DeletionRequest(conversation.sessionId(), conversation.conversationId(), conversation.agentType(),
                                                      session != null ? session.context().getBranch() : BranchRef2.NONE,
                                                      session != null && session.context().isManaged(), List.of());
        context.getExecutor().execute(() -> {
            try {
                context.getAgentEnvironment().getMetadataStore().scheduleDeletion(stored.ref(), request);
            } catch (IOException e) {
                ErrorReporter.report(e);
            }
        });
    }

    private void setConversations(@NotNull List<NewConversationSelection> newConversations) {
        if (list.isDisposed()) {
            return;
        }
        conversations = List.copyOf(newConversations);
        int wasRunning = running;
        running = (int) conversations.stream().filter(conversation -> conversation.getStatus() == AgentRunDisplayStatus.RUNNING).count();
        if (running < wasRunning) {
            for (Runnable listener : List.copyOf(finishedListeners)) {
                listener.run();
            }
        }
        // the process list shows them, the shown conversation selected
        processes.selectItems(conversations, shownId != null ? List.of(keyOf(shownId)) : processes.getSessions());
        processes.refresh();
        if (shownId != null) {
            select(shownId);
        }
        updateHeader();
    }

    private void onSelectionChanged() {
        List<?> ids = processes.getSessionIds();
        ConversationRef conversation = repository.get();
        if (ids.size() != 1 || conversation == null || !active.getAsBoolean()) {
            return;
        }
        for (NewConversationSelection selection : conversations) {
            if (selection.getId().equals(ids.getFirst())) {
                open(selection);
                return;
            }
        }
    }

    /** Shows the stored conversation and hands the choice to the tab. */
    private void open(@NotNull NewConversationSelection selection) {
        ConversationRef conversation = repository.get();
        if (conversation == null || list.isDisposed()) {
            return;
        }
        shownId = selection.getId();
        show(manager.openStored(conversation, selection.getId(), selection.getTimestamp(), selection.title()));
        onSelect.accept(selection);
        select(selection.getId());
    }

    /** The selector's title is the shown conversation's; its list the repository's conversations. */
    private void updateHeader() {
        NewConversationSelection shown = null;
        for (NewConversationSelection conversation : conversations) {
            if (conversation.getId().equals(shownId)) {
                shown = conversation;
            }
        }
        String title = shown != null ? (shown.title() != null ? shown.title() : shown.getId()) : "Agent conversations";
        NewConversationSelection selected = shown;
        if (pane == null || pane.getControl().isDisposed()) {
            return;
        }
        // the pane's conversation selector: the shown conversation's title and status mark, the drop-down lists them all
        pane.sendPrompt("<b>" + escapeMarkup(title) + "</b>", selected != null ? selected.summary() : null, selected, (List) conversations,
                        (Consumer) (Consumer<Object>) chosen -> open((NewConversationSelection) chosen),
                        (java.util.function.BiConsumer) (java.util.function.BiConsumer<Object, Object>) (target, conversation) -> {
                            // the title's context menu; the drop-down's moving selection shows nothing until a row is chosen
                            if (target instanceof ActionSink menu) {
                                menu.add(Action2.create("Show Conversation", () -> open((NewConversationSelection) conversation)));
                            }
                        }, moreConversations);
    }

    private static @NotNull String escapeMarkup(@NotNull String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void select(@NotNull String conversationId) {
        shownId = conversationId;
        updateHeader();
        processes.selectItems(conversations, List.of(keyOf(conversationId)));
    }

    private static @NotNull ConversationSelection keyOf(@NotNull String conversationId) {
        return new ConversationSelection(ConversationSelectionKind.SESSION, conversationId);
    }

    private void unsubscribeList() {
        if (unsubscribe != null) {
            unsubscribe.run();
            unsubscribe = null;
        }
    }
}
