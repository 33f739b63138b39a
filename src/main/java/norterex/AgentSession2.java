package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The compact agent view beside the graph: a conversation of the repository, chosen from a list, with its composer.
 * The "Run agent" actions open a new conversation here for the selected commits and branch. It follows the
 * repository's conversations only while it is shown (between start and stop).
 */
public final class AgentSession2 {
    private final @NotNull AgentManager manager;
    private final @NotNull Path root;
    private final @NotNull AgentSessionStore settings;
    private final @NotNull Runnable showCompact;
    private final @NotNull Runnable attachToView;
    private final @NotNull Consumer<CommitId> selectCommit;
    private final @NotNull Runnable refresh;
    private final @NotNull Runnable updateAgent;
    private final @NotNull Composite control;
    private final @NotNull Combo chooser;
    private final @NotNull ConversationDisplay display;
    private final @NotNull ConversationRunner runner;
    private @NotNull List<NewConversationSelection> conversations = List.of();
    private @Nullable ConversationRef repository;
    private @Nullable Runnable unsubscribe;
    private @Nullable AgentViewPanel view;
    // the conversation shown, selected in the list once the list has it; null while composing a new one
    private @Nullable String shownId;
    // the graph of the tab's model, while the view is shown
    private @Nullable CommitIndex graph;
    boolean running;

    public AgentSession2(@NotNull AppContext env, @NotNull Path root, @NotNull Composite parent,
                         @NotNull AgentSessionStore settings, @NotNull RevealCallback reveal, @NotNull Runnable showCompact,
                         @NotNull Runnable attachToView, @NotNull Consumer<BranchRef2> selectRef,
                         @NotNull BooleanSupplier graphFocused, @NotNull Consumer<CommitId> selectCommit,
                         @NotNull WorktreeManager worktrees, @NotNull Runnable refresh, @NotNull Runnable updateAgent,
                         @NotNull ErrorReporter errorReporter) {
        AgentServices agents = env.getAgentEnvironment();
        this.manager = agents.agentManager();
        this.root = root;
        this.settings = settings;
        this.showCompact = showCompact;
        this.attachToView = attachToView;
        this.selectCommit = selectCommit;
        this.refresh = refresh;
        this.updateAgent = updateAgent;

        control = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        control.setLayout(layout);
        chooser = new Combo(control, SWT.READ_ONLY | SWT.DROP_DOWN);
        chooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        chooser.addListener(SWT.Selection, e -> onChosen());
        // selectRef, graphFocused and worktrees are what RepoControls offers; this view uses none yet (reveal is for the
        // commit links of the transcript)
        runner = new ConversationRunner(manager, agents.getGitClient(), () -> repository, () -> !control.isDisposed(),
                                        this::onStarted, errorReporter);
        display = new ConversationDisplay(env, control, manager, agents.getAgentLookup(), runner,
                                          () -> repository, reveal, errorReporter);
        display.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    @NotNull
    public Control getControl() {
        return control;
    }

    /** The repository whose conversations are shown; null while agent mode is off. */
    public void setRepository(@Nullable ConversationRef repository) {
        this.repository = repository;
        if (running) {
            subscribe();
        }
    }

    /** Starts following the repository's conversations, as the compact view is shown beside the graph. */
    public void start(@Nullable CommitIndex graph) {
        if (view == null) {
            attachToView.run();
        }
        this.graph = graph;
        running = true;
        subscribe();
    }

    /** The graph after the tab's model changed. */
    public void setRefreshState(@Nullable CommitIndex graph) {
        this.graph = graph;
    }

    /** Stops following the conversations, as the compact view is hidden. */
    public void stop() {
        running = false;
        graph = null;
        unsubscribeList();
    }

    /** Lets the session show the conversations the full view opens runs for. */
    public void attach(@NotNull AgentViewPanel view) {
        this.view = view;
    }

    /** Shows the conversation chosen in the full view's list. */
    public void showConversation(@NotNull NewConversationSelection conversation) {
        if (repository == null || control.isDisposed()) {
            return;
        }
        display.show(manager.openStored(repository, conversation.getId(), conversation.getTimestamp(), conversation.title()));
        select(conversation.getId());
    }

    /** Shows the run opened from a note. */
    public void select(@NotNull AgentRun run) {
        onStarted(run);
    }

    /** Shows the stored conversation opened from a note. */
    public void select(@NotNull ConversationRef conversation, @NotNull ConversationResult result) {
        if (control.isDisposed()) {
            return;
        }
        String id = result.conversation().conversationId();
        display.show(manager.openStored(conversation, id, 0L, result.getTitle()));
        select(id);
    }

    /**
     * Opens a new conversation with the agent on the commits and branch, in the compact view, for the user to write
     * its prompt.
     */
    public void runAgent(@NotNull Identified agent, @NotNull List<CommitId> revisions, @Nullable BranchRef2 branch) {
        if (repository == null) {
            // an agent enabled in the Preferences since the tab was shown turns the agent mode on
            updateAgent.run();
        }
        ConversationRef conversation = repository;
        if (conversation == null || !settings.getAgent(agent).isEnabled()) {
            return;
        }
        runner.setTargets(revisions, branch);
        display.show(manager.openConversation(new ConversationKey2(root, conversation.getRepoDir()), agent));
        shownId = null;
        chooser.deselectAll();
        showCompact.run();
        display.setFocus();
    }

    public void dispose() {
        stop();
        display.show(null);
        control.dispose();
    }

    private void onStarted(@NotNull AgentRun run) {
        if (control.isDisposed()) {
            return;
        }
        display.show(manager.attachLive(run, 0L, null));
        select(run.getRecord().getConversationId());
        if (view != null) {
            view.showRun(run);
        }
        // the run's commit is selected in the graph beside the view, if the graph holds it
        List<CommitId> targets = run.getRecord().getTargetCommits();
        CommitIndex shownGraph = graph;
        if (!targets.isEmpty() && shownGraph != null && shownGraph.findEntry(targets.getFirst()) != null) {
            selectCommit.accept(targets.getFirst());
        }
        // the run's agent branch is a new ref of the repository
        refresh.run();
    }

    private void subscribe() {
        unsubscribeList();
        ConversationRef conversation = repository;
        if (conversation == null) {
            setConversations(List.of());
            display.show(null);
            return;
        }
        ConversationKey2 key = new ConversationKey2(root, conversation.getRepoDir());
        unsubscribe = manager.subscribe(key, this::setConversations);
    }

    private void unsubscribeList() {
        if (unsubscribe != null) {
            unsubscribe.run();
            unsubscribe = null;
        }
    }

    private void setConversations(@NotNull List<NewConversationSelection> newConversations) {
        if (control.isDisposed()) {
            return;
        }
        conversations = List.copyOf(newConversations);
        chooser.setItems(conversations.stream()
                .map(c -> (c.title() != null ? c.title() : c.getId()) + " (" + c.getStatus().getLabel() + ")")
                .toArray(String[]::new));
        if (shownId != null) {
            select(shownId);
        }
    }

    private void onChosen() {
        int index = chooser.getSelectionIndex();
        if (index >= 0 && index < conversations.size()) {
            showConversation(conversations.get(index));
        }
    }

    private void select(@NotNull String conversationId) {
        shownId = conversationId;
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i).getId().equals(conversationId)) {
                chooser.select(i);
                return;
            }
        }
        chooser.deselectAll();
    }
}
