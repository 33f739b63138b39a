package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One conversation of the agent views: its transcript, its status line and, while the conversation offers them,
 * the prompt composer with Send and Stop. What it shows comes from the conversation state the AgentManager keeps.
 */
final class ConversationDisplay {
    private final @NotNull AgentManager manager;
    private final @NotNull AgentRunStore runs;
    private final @NotNull AgentRunner runner;
    private final @NotNull SashForm root;
    private final @NotNull OutputPane output;
    private final @NotNull Label status;
    private final @NotNull Text prompt;
    private final @NotNull ConversationActions actions;
    private final @NotNull PresetsSelector presets;
    private final @NotNull DictationController dictation;
    private @Nullable ConversationState state;
    // the state the composer shows
    private @Nullable AgentConfig shownConfig;
    private @Nullable Runnable unsubscribe;
    // greater than zero while the prompt text is set from the state, so its modify listener ignores it
    private int updating;
    // a redraw for new output of the shown conversation's run is queued on the UI thread
    private volatile boolean redrawQueued;
    // the conversation whose transcript is shown, for the run store's listener
    private volatile @Nullable String shownId;

    ConversationDisplay(@NotNull AppContext app, @NotNull Composite parent, @NotNull AgentManager manager,
                        @NotNull AgentRunStore runs, @NotNull AgentRunner runner,
                        @NotNull Supplier<ConversationRef> repository, @NotNull RevealCallback reveal,
                        @NotNull ErrorReporter errorReporter) {
        this.manager = manager;
        this.runs = runs;
        this.runner = runner;
        root = new SashForm(parent, SWT.VERTICAL);

        Composite top = new Composite(root, SWT.NONE);
        top.setLayout(gridLayout(1));
        status = new Label(top, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // the transcript in the first commit's output pane: a commit link in it reveals the commit (a full id; the
        // host resolves no abbreviations); a click suggests the pane's conversation, which this view already shows
        output = new OutputPane(top, commitId -> {
            CommitLabels format = CommitLabels.forHash(String.valueOf(commitId));
            if (format != null) {
                reveal.reveal(format.parseId(String.valueOf(commitId)));
            }
        }, conversationId -> { });

        // the prompt above a row of Prompts, Presets and Dictate, and below them Send and Stop on the right (two rows fit
        // the compact view's narrow column)
        Composite composer = new Composite(root, SWT.NONE);
        composer.setLayout(gridLayout(2));
        prompt = new Text(composer, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        prompt.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        Composite tools = new Composite(composer, SWT.NONE);
        tools.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        RowLayout toolsLayout = new RowLayout(SWT.HORIZONTAL);
        toolsLayout.marginLeft = toolsLayout.marginRight = toolsLayout.marginTop = toolsLayout.marginBottom = 0;
        tools.setLayout(toolsLayout);
        prompt.addListener(SWT.Modify, e -> {
            if (updating == 0 && this.state != null) {
                manager.applyText(this.state, prompt.getText());
            }
        });
        // Prompts offers the agent's recent and saved prompts again and saves the current one (the first commit's
        // prompts menu); the present program keeps no steering history, so that part of the menu stays empty
        Button[] promptsButton = new Button[1];
        promptsButton[0] = ButtonFactory.create(Action2.create("Prompts", () -> {
            ConversationState shown = this.state;
            if (shown != null) {
                ContextMenus.showPopup(promptsButton[0], sink -> PromptMenus.addPromptMenuItems(
                    sink, shown.getStatus(), List.of(), override -> manager.applyOverride(shown, override),
                    reply -> manager.applyReply(shown, reply), text -> manager.applyText(shown, text),
                    () -> manager.renameAgent(shown)));
            }
        }), tools);
        // Presets sets the next run's model settings to one of the agent's presets; its "Model Settings..." item opens
        // the first commit's model settings dialog, whose settings the next run takes (as AgentSessionRunTask does)
        presets = new PresetsSelector(tools, Action2.create("Model Settings...", () -> {
            ConversationState conversation = this.state;
            if (conversation != null) {
                ModelSettingsPage.open(app.getAgentEnvironment(), conversation, errorReporter,
                                       () -> !root.isDisposed() && this.state == conversation);
            }
        }));
        // Dictate records speech from the microphone and inserts its transcript (from the repository's OpenAI-compatible
        // LLM) into the prompt; a click starts and stops the recording, a press held records until it is released
        DictationButton dictate = new DictationButton(tools, "Dictate");
        dictation = new DictationController(app, repository, errorReporter, composer, dictate,
                                            text -> prompt.insert((String) text), this::refreshDictation, () -> "Agent",
                                            root::isDisposed);
        // Send starts, resumes or steers the conversation as its state offers (ConversationActions' phases); Stop
        // ends the running turn
        actions = new ConversationActions(app, manager, runner, () -> this.state, "Send");
        ButtonFactory.create(actions.getPrimaryAction(), composer).setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        ButtonFactory.create(actions.getStopAction(), composer);
        root.setWeights(3, 1);
        // The conversation state changes with the run's status only; its output arrives through the run store.
        Runnable unsubscribeRuns = runs.subscribe(event -> {
            String shownId = this.shownId;
            if (shownId != null && shownId.equals(event.getRun().getConversationId()) && !redrawQueued) {
                redrawQueued = true;
                Cleanup.asyncExec(this::redraw, root);
            }
        });
        root.addListener(SWT.Dispose, e -> {
            dictation.start();
            unsubscribeRuns.run();
            show(null);
        });
        show(null);
    }

    @NotNull
    Control getControl() {
        return root;
    }

    /** A row above the status line for a header its owner puts there (the full view's conversation selector). */
    @NotNull
    Composite createHeaderArea() {
        Composite area = WidgetSetup.createComposite(status.getParent());
        area.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        area.moveAbove(status);
        return area;
    }

    @NotNull
    SashForm getSplit() {
        return root;
    }

    /** Shows the conversation, or nothing when null; the previous one is no longer followed. */
    void show(@Nullable ConversationState newState) {
        if (unsubscribe != null) {
            unsubscribe.run();
            unsubscribe = null;
        }
        state = newState;
        dictation.loadSpeechModel();
        if (newState == null) {
            if (!root.isDisposed()) {
                render(null);
            }
            return;
        }
        unsubscribe = newState.subscribe(view -> {
            if (!root.isDisposed()) {
                render(view);
            }
        });
        render(newState.snapshot());
    }

    private void redraw() {
        redrawQueued = false;
        if (state != null && !root.isDisposed()) {
            render(state.snapshot());
        }
    }

    void setFocus() {
        if (prompt.isEnabled()) {
            prompt.setFocus();
        } else {
            output.textWidget.setFocus();
        }
    }

    private void render(@Nullable ConversationView view) {
        shownId = view != null ? view.targetId() : null;
        if (view == null) {
            status.setText("No conversation selected.");
            output.showText("");
            setComposer(false, "", null);
            return;
        }
        AgentConfig config = view.state();
        status.setText(config.getContentState() == ContentState.LOADING ? "Loading..." : config.message());
        show(view, config.getContentState() == ContentState.LIVE && view.targetId() != null ? runs.findRun(view.targetId()) : null,
             config.getAgent() != null && config.getAgent().provider() instanceof AgentSessionOperations ops ? ops : null);
        setComposer(config.canSend(), config.getConversationKey().prompt(), config);
    }

    private void setComposer(boolean editable, @NotNull String text, @Nullable AgentConfig config) {
        updating++;
        try {
            if (!prompt.getText().equals(text)) {
                prompt.setText(text);
            }
        } finally {
            updating--;
        }
        prompt.setEnabled(editable);
        actions.updateState(config);
        shownConfig = config;
        refreshDictation();
        ConversationState shown = state;
        Button presetsButton = (Button) presets.getControl();
        String presetLabel = presetsButton.getText();
        presets.update(config, preset -> {
            if (shown != null) {
                manager.applySetting(shown, (Preset) preset);
            }
        });
        if (!presetLabel.equals(presetsButton.getText())) {
            presetsButton.getParent().getParent().layout(true, true);
        }
    }

    // the dictation button follows the prompt: it records only while the prompt can be edited and no run is starting
    private void refreshDictation() {
        dictation.refreshView(prompt.isEnabled(), shownConfig != null && shownConfig.isBusy());
    }

    /**
     * Shows the transcript in the output pane: the items of the conversation's earlier runs and, for a live
     * conversation, of its current run as far as its output goes, as the first commit's display model lays them out
     * (answers rendered from markdown). The messages queued for the running turn are not part of it.
     */
    private void show(@NotNull ConversationView view, @Nullable AgentRun live, @Nullable AgentSessionOperations ops) {
        Transcript target = view.target();
        if (target == null || ops == null) {
            output.showText("");
            return;
        }
        List<ConversationItem> items = new ArrayList<>(target.items());
        // the items of a live run while it runs; an ended run's items are in the transcript (AgentBinding)
        if (live != null && live.getRecord().getStatus().isRunning()) {
            AgentRegistry registry = live.getRegistry();
            try {
                items.addAll(registry.resolve(registry.loadAgents(live.getOutput()), live.getRecord().getStatus()).getItems());
            } catch (IOException e) {
                output.showText("The agent's output could not be read: " + e.getMessage());
                return;
            }
        }
        output.showSource(new Transcript(target.id(), items, target.truncated()), ops, null);
    }

    @NotNull
    private static GridLayout gridLayout(int columns) {
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = 2;
        layout.marginHeight = 2;
        return layout;
    }
}
