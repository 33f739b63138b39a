package norterex;

import java.io.IOException;
import java.util.function.Supplier;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One conversation of the agent views: its status line above the composer panel
 * ({@link AgentSessionPanel}: the transcript, and the prompt with Presets, Prompts, Dictate, Send and Stop). What it
 * shows comes from the conversation state the AgentManager keeps; while the shown conversation runs, its transcript
 * is the earlier runs' items and the running turn's output so far.
 */
final class ConversationDisplay {
    private final @NotNull AgentRunStore runs;
    private final @NotNull Composite root;
    private final @NotNull Label status;
    private final @NotNull AgentSessionPanel panel;
    private @Nullable ConversationState state;
    private @Nullable Runnable unsubscribe;
    // the shown conversation's transcript without the running turn, and the one with it last handed to the state
    private @Nullable Transcript base;
    private @Nullable Transcript live;
    // a refresh for new output of the shown conversation's run is queued on the UI thread
    private volatile boolean redrawQueued;
    // the conversation whose transcript is shown, for the run store's listener
    private volatile @Nullable String shownId;
    // the panel is laid out only while it can be seen: the window lays out all its panes, hidden ones too, on every
    // view change, and the composer's many controls made each change slow enough to hold up the window's other work
    private boolean layoutDeferred;

    ConversationDisplay(@NotNull AppContext app, @NotNull Composite parent, @NotNull AgentManager manager,
                        @NotNull AgentRunStore runs, @NotNull AgentRunner runner,
                        @NotNull Supplier<ConversationRef> repository, @NotNull RevealCallback reveal,
                        @NotNull ErrorReporter errorReporter) {
        this.runs = runs;
        root = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 2;
        layout.marginHeight = 2;
        root.setLayout(layout);
        status = new Label(root, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // a commit link in the transcript reveals the commit (a full id; the host resolves no abbreviations); a click
        // in it suggests the panel's conversation, which this view already shows; the view keeps its split itself
        panel = new AgentSessionPanel(app, repository, root, errorReporter, null, commitId -> {
            CommitLabels format = CommitLabels.forHash(String.valueOf(commitId));
            if (format != null) {
                reveal.reveal(format.parseId(String.valueOf(commitId)));
            }
        }, conversationId -> { }, () -> { }, manager, runner);
        panel.getMainPane().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The conversation state changes with the run's status only; its output arrives through the run store.
        Runnable unsubscribeRuns = runs.subscribe(event -> {
            String shownId = this.shownId;
            if (shownId != null && shownId.equals(event.getRun().getConversationId()) && !redrawQueued) {
                redrawQueued = true;
                Cleanup.asyncExec(this::redraw, root);
            }
        });
        Listener visibility = this::followVisibility;
        for (Control control = root; control != null; control = control.getParent()) {
            control.addListener(SWT.Show, visibility);
            control.addListener(SWT.Hide, visibility);
        }
        root.addListener(SWT.Dispose, e -> {
            for (Control control = root.getParent(); control != null && !control.isDisposed(); control = control.getParent()) {
                control.removeListener(SWT.Show, visibility);
                control.removeListener(SWT.Hide, visibility);
            }
            unsubscribeRuns.run();
            if (unsubscribe != null) {
                unsubscribe.run();
                unsubscribe = null;
            }
            panel.dispose();
        });
        show(null);
        followVisibility(null);
    }

    // defers the panel's layout while the display or one of its parents is hidden (a Show event comes before the
    // control it shows is visible), and lays it out when it is shown
    private void followVisibility(@Nullable Event event) {
        if (root.isDisposed()) {
            return;
        }
        boolean visible = true;
        for (Control control = root; control != null && visible; control = control.getParent()) {
            visible = event != null && control == event.widget ? event.type == SWT.Show : control.getVisible();
        }
        if (visible == layoutDeferred) {
            layoutDeferred = !visible;
            root.setLayoutDeferred(layoutDeferred);
        }
    }

    @NotNull
    Control getControl() {
        return root;
    }

    /** A row above the status line for a header its owner puts there (the full view's conversation selector). */
    @NotNull
    Composite createHeaderArea() {
        Composite area = WidgetSetup.createComposite(root);
        area.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        area.moveAbove(status);
        return area;
    }

    /** Shows the panel's composer below the transcript, or the transcript alone (the full view's AgentPane composes). */
    void showComposer(boolean shown) {
        panel.showComposer(shown);
    }

    /** The split of the panel between the transcript and the composer. */
    @NotNull
    SashForm getSplit() {
        for (Control child : ((Composite) panel.getMainPane()).getChildren()) {
            if (child instanceof SashForm split) {
                return split;
            }
        }
        throw new IllegalStateException("the composer panel has no split");
    }

    /** Shows the conversation, or nothing when null; the previous one is no longer followed. */
    void show(@Nullable ConversationState newState) {
        if (unsubscribe != null) {
            unsubscribe.run();
            unsubscribe = null;
        }
        state = newState;
        base = null;
        live = null;
        shownId = null;
        if (newState == null) {
            status.setText("No conversation selected.");
            panel.setSessionActive(false);
            panel.showInputArea(true);
            return;
        }
        panel.setConversation(newState, null);
        panel.showInputArea(false);
        unsubscribe = newState.subscribe(view -> {
            if (!root.isDisposed() && state == newState) {
                update(newState, view, false);
            }
        });
    }

    private void redraw() {
        redrawQueued = false;
        ConversationState shown = state;
        if (shown != null && !root.isDisposed()) {
            update(shown, shown.snapshot(), true);
        }
    }

    void setFocus() {
        ConversationState shown = state;
        if (shown != null && shown.getStatus().canEditPrompt()) {
            panel.sendPrompt();
        } else {
            panel.focusOutput();
        }
    }

    /** Shows the view's status; with new output of the running turn (or a new transcript) the state's transcript takes it. */
    private void update(@NotNull ConversationState shown, @NotNull ConversationView view, boolean output) {
        AgentConfig config = view.state();
        status.setText(config.getContentState() == ContentState.LOADING ? "Loading..." : config.message());
        shownId = view.targetId();
        if (view.target() != live) {
            base = view.target();
        } else if (!output) {
            return;
        }
        AgentRun run = config.getContentState() == ContentState.LIVE && view.targetId() != null ? runs.findRun(view.targetId()) : null;
        // the earlier runs' items are the run's transcript (AgentBinding), not a target another view of it made
        Transcript target = run != null ? run.getRecord().getTranscript() : base;
        if (target == null || run == null || !run.getRecord().getStatus().isRunning()) {
            return;
        }
        // the items of a live run while it runs, after the earlier runs' (an ended run's items are in the transcript,
        // AgentBinding); the panel shows the state's transcript
        AgentRegistry registry = run.getRegistry();
        try {
            live = target.withTurn(run.getRecord().getPrompt(), registry.resolve(registry.loadAgents(run.getOutput()), run.getRecord().getStatus()).getItems());
        } catch (IOException e) {
            status.setText("The agent's output could not be read: " + e.getMessage());
            return;
        }
        if (live.equals(view.target())) {
            live = view.target();
            return;
        }
        shown.setTarget(live, view.targetId());
    }
}
