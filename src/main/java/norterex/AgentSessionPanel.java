/*
 * Builds and drives an SWT panel for one agent conversation: a stacked main pane that shows either
 * a centred title area or a vertical sash with read-only styled output above a prompt composer
 * with preset, prompt, dictation, send and stop controls. The panel subscribes to the current
 * ConversationState, and each update stores the messages, reapplies the agent config when it
 * differs from the last one and, when the run target changes, rebuilds the render model and diffs
 * the rendered text into the output while keeping the scroll position. Toggleable output blocks
 * open and close by left click, arrow keys, Enter or Space. While any item is in progress, a 200
 * ms timer re-renders to step a four-frame animation. Each conversation switch or activation
 * change runs resetState before subscribing again, and a display-wide key filter runs the send
 * action on Mod1+Shift+Enter while focus is inside the panel.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Caret;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentSessionPanel {
  /**
   * Delay between animation ticks; onAnimationTick schedules the next tick only while
   * hasRunningRuns still holds.
   */
  private static final int RUNNING_ANIMATION_DELAY_MILLIS = 200;

  @NotNull
  private final AppContext aiSettings;
  /**
   * When null, sash weights are neither read from nor written to preferences and stay at the 3:2
   * default.
   */
  @Nullable
  private final String settingsPrefix;

  
  private final @NotNull Composite parent;
  /**
   * Registered on both mainPane and parent, so hiding either one calls flushConversation and then
   * the host's hide handler; dispose removes the parent registration explicitly.
   */
  private final @NotNull Listener hideListener;
  /**
   * Shows exactly one of toolbarArea or weightedPane at a time; isInputFocused reads which one is
   * shown.
   */
  private final @NotNull StackPanel mainPane;
  private final @NotNull WeightedSash weightedPane;
  private final @NotNull Composite toolbarArea;
  private final @NotNull StackPanel contentPane;
  private final @NotNull StackPanel outputContainer;
  
  private final @NotNull Label titleLabel;

  
  private final @NotNull Composite leftArea;
  private final @NotNull Label sessionTitle;
  private final @NotNull PromptEditor inputBox;
  private final @NotNull ConversationActions sendAction;
  private final @NotNull DictationButton dictateControl;
  private final @NotNull DictationController dictationController;
  private final @NotNull PresetsSelector configureControl;
  private final @NotNull Action_Presets promptsControl;
  private final @NotNull Button sendButton;
  private final @NotNull Button cancelButton;
  /**
   * Line indexes of this widget are used directly as keys into renderedOutput.blocks(), so its
   * text must always match renderedOutput.text(), which applyRender keeps true.
   */
  final @NotNull StyledText outputText;
  /**
   * Kept so updateCaretAndHighlight can hide the caret by setting null and later put the same
   * caret back; disposed together with outputText.
   */
  private final @NotNull Caret outputCaret;
  private final @NotNull Listener keyFilter;
  /**
   * A single Runnable instance is used, so timerExec(-1, animationTimer) in stopAnimationTimer
   * cancels the pending tick scheduled with the same object.
   */
  private final @NotNull Runnable animationTimer;
  private final @NotNull AgentManager sessionController;
  /**
   * Never null: resetState always replaces it with a fresh draft, which is why setConversation
   * assigns its argument only after resetting.
   */
  @NotNull
  ConversationState conversation;
  /**
   * Non-null only while a subscription is active; resetState runs and clears it.
   */
  @Nullable
  private Runnable conversationUnsubscribe;

  
  /**
   * Last config passed to applyState; null after a reset, so the next applyState treats the config
   * as a new id.
   */
  @Nullable
  private AgentConfig lastState;

  
  private @Nullable Display display;
  private @Nullable String hoverText;
  /**
   * Bold copy of the output font owned by this panel; released either when outputText is disposed
   * or in dispose, and nulled so the second call does nothing.
   */
  private @Nullable Font outputFont;
  private @Nullable LinkClickHandler outputController;
  @Nullable
  private CommitOrBranchTarget agentSelection;
  /**
   * Compared by identity, with currentRunId compared by equals, against each update's target;
   * output is re-rendered only when either differs.
   */
  @Nullable
  private Transcript currentRun;
  @Nullable
  private String currentRunId;
  /**
   * Null until the first render; toggling, animation and buildRenderedOutput all need a model.
   */
  @Nullable
  OutputRun renderModel;
  /**
   * The LineModel last applied to outputText; applyRender diffs new output against it.
   */
  @NotNull
  private LineModel renderedOutput = LineModel.empty();
  
  /**
   * Messages from the latest update; they feed the Prompts menu and updatePromptsEnabled.
   */
  @NotNull
  private List entries = List.of();

  
  /**
   * Id of the block under the caret that is highlighted, or null; a change triggers a redraw and
   * accessibility events.
   */
  private @Nullable String activeBlockId;
  private boolean expandedFlag;
  private boolean focused;
  /**
   * Set true by handleMouseDown only when a left click toggled a block, and cleared on every mouse
   * down.
   */
  boolean pressed;

  
  /**
   * Cycles 0, 1, 2, 3 and back to 0 while runs are in progress; reset to 0 when none are.
   */
  private int animationFrame;
  /**
   * True while a tick is scheduled, so startAnimationTimer never queues a second one.
   */
  private boolean animating;
  /**
   * True while state is pushed into the widgets, so onPromptChanged does not send the editor's
   * text back to the controller.
   */
  private boolean suppressUpdates;

  /**
   * Builds the widget tree top-down: the title area, then the sash with output and composer, then
   * the output listeners, and finally the key filter. The draft made at the start is replaced by
   * setSessionActive(false), which resets and subscribes to a new draft, and showInputArea(true)
   * then shows the title area.
   */
  public AgentSessionPanel(@NotNull AppContext aiSettings, @NotNull Supplier settings, @NotNull Composite parent,
                           @NotNull ErrorReporter errorReporter, @Nullable String settingsPrefix,
                           @NotNull Consumer populateHeaderContextMenu, @NotNull Consumer populateContributorsContextMenu, @NotNull Runnable hideHandler,
                           @NotNull AgentManager sessionController, @NotNull AgentRunner agentRunner) {
    this.aiSettings = aiSettings;
    this.sessionController = sessionController;
    conversation = sessionController.createDraft();
    this.settingsPrefix = settingsPrefix;
    this.parent = parent;

    // Given a supplier rather than the object, so the actions always work on whatever conversation
    // the field holds at the time they run.
    sendAction = new ConversationActions(aiSettings, sessionController, agentRunner, () -> conversation, "  Send  ");
    Action2 sendSubmit = sendAction.getPrimaryAction();

    mainPane = new StackPanel(parent);
    toolbarArea = createInnerComposite(mainPane);
    titleLabel = createTitleLabel(toolbarArea);

    weightedPane = new WeightedSash(mainPane, SWT.VERTICAL);

    this.outputContainer = new StackPanel(weightedPane);

    contentPane = new StackPanel(weightedPane);
    leftArea = WidgetSetup.createComposite(contentPane);
    sessionTitle = new Label(leftArea, SWT.WRAP);
    sessionTitle.setFont(Cleanup.getTheme().getTitleFont());
    // Edits reach the controller through onPromptChanged; the other callbacks are
    // flushConversation and the primary send action.
    inputBox = new PromptEditor(leftArea, this::onPromptChanged, this::flushConversation, sendSubmit::run);
    WidgetUtil.setPreferredSize(inputBox.getControl(), new Point(300, 100));
    hideListener = event -> {
      flushConversation();
      hideHandler.run();
    };
    mainPane.addListener(SWT.Hide, hideListener);
    parent.addListener(SWT.Hide, hideListener);
    dictateControl = new DictationButton(leftArea, "Dictate");
    // Recognised speech is inserted at the prompt caret, refreshOutput reapplies the status
    // afterwards, and isDisposed lets the controller check whether the panel is gone.
    dictationController = new DictationController(aiSettings, settings, errorReporter, contentPane, dictateControl, text -> inputBox.insertAtCursor((String) text), this::refreshOutput, this::getRunButtonLabel, this::isDisposed);
    configureControl = new PresetsSelector(leftArea, new AgentSessionRunTask(this, DisplayHelper.format("Configure"), aiSettings, errorReporter));
    promptsControl = new Action_Presets("Prompts");

    Button btnPrompts = promptsControl.createButton(leftArea);
    // The menu is filled on each open from the current status and entries, and every chosen item
    // also moves the prompt caret to the end.
    promptsControl.setMenuFiller((Action) menu -> PromptMenus.addPromptMenuItems(menu, conversation.getStatus(), entries, command -> applyCommand(command, true), reply -> applyAttachment(reply, true), text -> applyText(text, true), () -> sessionController.renameAgent(conversation)));
    Composite btnGroup = WidgetSetup.createComposite(leftArea);
    sendButton = ButtonFactory.create(sendSubmit, btnGroup);
    cancelButton = ButtonFactory.create(sendAction.getStopAction(), btnGroup);

    GridBuilder grid = GridBuilder.create(btnGroup);
    grid.noMargins();
    ((org.eclipse.swt.layout.GridLayout) btnGroup.getLayout()).marginBottom = WidgetUtil.getPreferredSize(sendButton).y;
    int column = grid.column();
    grid.add(sendButton, column, grid.addRow());
    grid.add(cancelButton, column, grid.addRow());

    SectionBuilder section = SectionBuilder.create(leftArea);
    section.add(configureControl.getControl());
    section.gap();
    section.add(sessionTitle);
    section.gap();
    section.add(btnPrompts);
    section.gap();
    section.add(dictateControl.getControl());
    section.gap();
    section.add(btnGroup);
    Control sectionControl = section.build();
    ((org.eclipse.swt.layout.GridData) sessionTitle.getLayoutData()).widthHint = 20 * ColorKeys.getAverageCharWidth(leftArea);
    GridBuilder leftGrid = GridBuilder.create(leftArea);
    leftGrid.noMargins();
    leftGrid.addFillRow();
    leftGrid.add(sectionControl, leftGrid.addColumn(), 0, 1, 1);
    leftGrid.addGapColumn();
    leftGrid.add(inputBox.getControl(), leftGrid.addFillColumn(), 0, 1, 1);
    contentPane.show(leftArea);

    Composite outputArea = WidgetSetup.createComposite(this.outputContainer);
    // The wrap preference is read once here; the context-menu check item flips it and writes it
    // back.
    boolean wordWrapRaw = aiSettings.getPreferences().getBoolean("ai.agent.output.wordWrap", false);
    outputText = WidgetSetup.styledText(outputArea, SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
    outputText.setFont(Cleanup.getTheme().getOutputFont());
    updateColors();
    outputCaret = outputText.getCaret();
    outputText.setWordWrap(wordWrapRaw);
    // Clicks go to the contributors menu only when a run is shown, and they pass that run's id.
    AgentOutputRenderer.attachClickHandler(outputText, () -> {
      if (currentRun != null) populateContributorsContextMenu.accept(currentRun.id());
    });

    outputFont = copyFont(outputText);

    // Records the markdown under the pointer before the context menu opens, so its Copy Markdown
    // item copies that text.
    outputText.addListener(SWT.MenuDetect, this::updateHoverText);

    CommitLinkHandler linkHandler = new CommitLinkHandler(populateHeaderContextMenu, (Consumer<ActionSink>) this::populateContextMenu);
    outputController = new AgentTextContextHandler(this, outputText, linkHandler, linkHandler);
    outputController.install(outputText);
    AccessibilityNames.setName("Agent Output", outputText);
    outputText.getAccessible().addAccessibleControlListener(new SessionAccessibleAdapter(this));
    outputText.addListener(SWT.Paint, this::handlePaint);
    outputText.addListener(SWT.MouseDown, this::handleMouseDown);
    CursorState handCursor = ChangeSet.track(SWT.CURSOR_HAND, outputText);
    Listener cursorListener = event -> {
      Point point = outputText.toControl(event.display.getCursorLocation());

      // Maps the pointer's line to its rendered block; on MouseExit or outside the client area
      // there is no block. Paint also triggers this so the cursor follows re-rendered content.
      RenderedBlock block = event.type != SWT.MouseExit && outputText.getClientArea().contains(point) ? renderedOutput.blocks().get(outputText.getLineIndex(point.y)) : null;
      handCursor.set(block != null && block.isToggleable());
    };
    outputText.addListener(SWT.MouseMove, cursorListener);
    outputText.addListener(SWT.MouseEnter, cursorListener);
    outputText.addListener(SWT.MouseExit, cursorListener);
    outputText.addListener(SWT.Paint, cursorListener);
    outputText.addListener(SWT.KeyDown, this::handleKeyDown);
    // VerifyKey handles copy and left/right toggling before StyledText acts on the key, while
    // Enter and Space are handled on KeyDown.
    outputText.addListener(ST.VerifyKey, this::handleSelectionKey);
    // The caret update is deferred with asyncExec so it reads caret and selection after the
    // current event has finished.
    outputText.addListener(ST.CaretMoved, this::handleWidgetUpdate);
    outputText.addListener(SWT.FocusIn, this::handleFocusGained);
    outputText.addListener(SWT.FocusOut, this::handleFocusLost);
    outputText.addListener(SWT.Dispose, event -> {
      outputCaret.dispose();
      releaseOutputFont();
      outputController = null;
    });
    WidgetUtil.setPreferredSize(outputText, new Point(700, 360));

    outputArea.setLayout(new org.eclipse.swt.layout.FillLayout());
    this.outputContainer.show(outputArea);
    // Weights are restored before the Resize listener exists, so restoring them is not written
    // straight back.
    restoreWeights();
    contentPane.addListener(SWT.Resize, event -> saveWeights());
    mainPane.show(weightedPane);
    keyFilter = this::handleSendShortcut;
    animationTimer = this::onAnimationTick;
    // The filter is display-wide, so it must be removed in dispose, which removeKeyFilter does.
    installKeyFilter(mainPane.getDisplay());

    setSessionActive(false);
    showInputArea(true);
  }

  public @NotNull Control getMainPane() {
    return mainPane;
  }

  public @NotNull ConversationState getConversation() {
    return conversation;
  }

  public boolean isRecording() {
    return dictationController.isBusy();
  }

  public void addToolbarItems(@NotNull Mnemonics settings) {
    configureControl.setStyle(settings);
    promptsControl.setSettings(settings);
    dictateControl.attachTo(settings);
    settings.add(sendButton);
    settings.add(cancelButton);
  }

  /**
   * Unhooks from the parent and display and frees owned resources before disposing the widget
   * tree; resetState runs first, while outputText still exists, so the output can be cleared.
   */
  public void dispose() {
    if (!parent.isDisposed()) parent.removeListener(SWT.Hide, hideListener);
    resetState();
    dictationController.start();
    removeKeyFilter();
    releaseOutputController();
    releaseOutputFont();
    if (!mainPane.isDisposed()) mainPane.dispose();
  }

  /**
   * resetState swaps in a fresh draft first, so updateFlag and the new subscription both apply to
   * that draft, not to the previous conversation.
   */
  public void setSessionActive(boolean active) {
    resetState();
    sessionController.updateFlag(conversation, active);
    subscribeToConversation();
  }

  void setShowDetails(boolean showDetails) {
    if (this.expandedFlag != showDetails) {
      this.expandedFlag = showDetails;
      updateTitle(conversation.getStatus());
    }
  }

  /**
   * Does nothing when the same instance and an equal selection are passed; otherwise resets, which
   * clears agentSelection, and then stores both values and subscribes.
   */
  public void setConversation(@NotNull ConversationState conversation, @Nullable CommitOrBranchTarget agentSelection) {
    if (this.conversation == conversation && Objects.equals(this.agentSelection, agentSelection))
      return;

    resetState();

    this.conversation = conversation;
    this.agentSelection = agentSelection;

    subscribeToConversation();
  }

  /**
   * Reports whether the title area rather than the sash is shown; it does not look at keyboard
   * focus.
   */
  public boolean isInputFocused() {
    return mainPane.getShown() == toolbarArea;
  }

  public void showInputArea(boolean inputVisible) {
    // Redraw on mainPane is off during the switch, which avoids painting the intermediate layout.
    runRender(() -> mainPane.show(inputVisible ? toolbarArea : weightedPane));
  }

  /** Shows the prompt and its buttons below the output, or the output alone where the host has its own composer. */
  void showComposer(boolean shown) {
    // A null maximized control lets the sash show both output and composer.
    weightedPane.setMaximizedControl(shown ? null : outputContainer);
  }

  /**
   * Only moves keyboard focus into the prompt editor; sending itself is done by the primary
   * action.
   */
  public void sendPrompt() {
    if (!isDisposed()) inputBox.focus();
  }

  public void focusOutput() {
    if (isDisposed()) return;
    // Selects the end of the rendered text and scrolls there before taking focus.
    moveCaretToEnd(renderedOutput);
    outputText.setFocus();
  }

  /**
   * Calls cancelRun on the controller for the current conversation; used after every composer
   * change, on hide and in resetState, and skipped once disposed.
   */
  public void flushConversation() {
    if (isDisposed()) return;
    sessionController.cancelRun(conversation);
  }

  /**
   * Order matters: the old conversation gets cancelRun and is unsubscribed before the field is
   * replaced, and widget-touching steps run only while outputText is alive.
   */
  private void resetState() {
    flushConversation();
    if (conversationUnsubscribe != null) {
      conversationUnsubscribe.run();
      conversationUnsubscribe = null;
    }
    stopAnimationTimer();
    animationFrame = 0;
    hoverText = null;
    dictationController.cancel();
    conversation = sessionController.createDraft();
    agentSelection = null;
    lastState = null;
    currentRun = null;
    entries = List.of();
    renderModel = null;
    renderedOutput = LineModel.empty();
    if (!outputText.isDisposed()) {
      outputText.setText("");
      outputText.setStyleRanges(new StyleRange[0]);
      updateEnabledState();
      updateCaretAndHighlight();
    }
  }

  private void refreshOutput() {
    // Reapplies the current status with updates suppressed, so setting the editor text does not
    // feed back through onPromptChanged.
    runSuppressedWith(() -> applyState(conversation.getStatus()));
  }

  private void subscribeToConversation() {
    // Captured locally so callbacks from a subscription that outlives a conversation switch are
    // ignored by the identity check.
    ConversationState conversation = this.conversation;
    conversationUnsubscribe = conversation.subscribe(update -> {
      if (this.conversation != conversation || isDisposed()) return;
      runSuppressedWith(() -> {
        AgentRef agent = update.state().getAgent();
        AgentRef previousAgent = lastState != null ? lastState.getAgent() : null;
        // The speech model is reloaded when an agent first appears or its provider changes; an
        // update with no agent does not reload it.
        if (agent != null && (previousAgent == null || !previousAgent.getProvider().equals(agent.getProvider()))) {
          dictationController.loadSpeechModel();
        }
        entries = update.messages();
        // Widget state is rebuilt only when the new config differs by equals from the last applied
        // one.
        if (!update.state().equals(lastState))
          applyState(update.state());

        updatePromptsEnabled(update.state());
        // With a null target the fields are updated but nothing is rendered, so the previous
        // output stays on screen.
        if (update.target() != currentRun || !Objects.equals(update.targetId(), currentRunId)) {
          currentRun = update.target();
          currentRunId = update.targetId();
          if (update.target() != null)
            renderConversation(new DisplayRequest(RunTranscript.of(update.target()), aiSettings.getAgentEnvironment().getDetectorHost(), null));
        }
      });
    });
  }

  /**
   * Applies a config to the composer and diffs it with the previous one. For example, the same id
   * and agent with equal options but a different preset makes configChanged true, so the preset
   * selector is rebuilt and the left area laid out again.
   */
  private void applyState(@NotNull AgentConfig state) {
    AgentConfig newState = state;
    AgentConfig lastState = this.lastState;
    this.lastState = newState;
    boolean idChanged = lastState == null || !lastState.getId().equals(newState.getId());

    sendAction.updateState(newState);
    // Short-circuiting on idChanged keeps lastState from being dereferenced when it is null.
    boolean configChanged = idChanged || !Objects.equals(lastState.getAgent(), newState.getAgent()) || !lastState.getConversationKey().options().equals(newState.getConversationKey().options()) || !Objects.equals(lastState.getPreset(), newState.getPreset());
    if (configChanged) {
      ConversationState conversation = this.conversation;
      // The selector's callback can fire later; it is acted on only while the panel is alive, the
      // same conversation is shown and its status still has this config's id.
      BooleanSupplier supplier = () -> !isDisposed() && this.conversation == conversation && conversation.getStatus().getId().equals(newState.getId());
      configureControl.update(newState, setting -> {
        if (supplier.getAsBoolean()) {
          sessionController.applySetting(conversation, (Preset) setting);
          flushConversation();
        }
      });
    }
    setLabelText(titleLabel, newState.message());

    // The prompt is pushed into the editor whenever an agent is set; this runs under suppression
    // from both callers.
    if (newState.getAgent() != null) inputBox.setText(newState.getConversationKey().prompt());
    
    updateTitle(newState);
    inputBox.setEnabled(newState.canEditPrompt());
    inputBox.setEditable(newState.isEditable());
    updatePromptsEnabled(newState);
    dictationController.refreshView(newState.canEditPrompt(), newState.isBusy());

    if (configChanged) {
      leftArea.layout(true, true);
    }

    // When the config is locked with a ready agent and the lock is new, meaning the id changed or
    // the last state was unlocked, the editor takes the prompt from the conversation's current
    // status rather than from newState.
    if (newState.isLocked() && Check.notNull(newState.getAgent()).ready() && (idChanged || !lastState.isLocked())) {
      inputBox.setText(conversation.getStatus().getConversationKey().prompt());
    }
  }

  private void updatePromptsEnabled(@NotNull AgentConfig state) {
    AgentRef agent = state.getAgent();
    // Counts as content when there are messages, a non-blank prompt, or an agent with overrides or
    // replies; the button is also disabled whenever the prompt cannot be edited.
    boolean hasContent = !entries.isEmpty() || !state.getConversationKey().prompt().isBlank() || agent != null && (!agent.getOverrides().isEmpty() || !agent.getReplies().isEmpty());
    promptsControl.setEnabled(state.canEditPrompt() && hasContent);
  }

  /**
   * Runs for every KeyDown on the display, but acts only on an unconsumed send chord while focus
   * is inside mainPane and the send action is enabled. Clearing doit and type stops the key from
   * reaching the focused widget.
   */
  private void handleSendShortcut(@NotNull Event event) {
    if (event.doit && !isDisposed() && isSendKey(event) && WidgetUtil.hasFocus(mainPane)) {
      Action2 action = sendAction.getPrimaryAction();
      if (!action.isEnabled()) return;

      event.doit = false;
      event.type = SWT.None;
      action.run();
    }
  }

  /**
   * Title comes from store metadata when present, otherwise from the agent's display name with the
   * commit or branch label when a selection is set, and otherwise it is "New Session"; the tooltip
   * carries the full form.
   */
  private void updateTitle(@NotNull AgentConfig state) {
    StoreMetadata metadata = state.getStoreMetadata();
    AgentRef agent = state.getAgent();

    String title;
    String toolTip;
    if (metadata != null) {
      title = formatRunSummary(metadata);
      toolTip = title;
    }
    else if (agent != null) {
      String agentName = aiSettings.getAgentEnvironment().getDetectorHost().getDisplayName(agent.getProvider());
      toolTip = AgentLabels.titleFor(agentName, agentSelection);
      title = agentSelection != null
        ? AgentLabels.runLabel(agentName, expandedFlag, agentSelection.commitId(), agentSelection.branchRef())
        : toolTip;
    }
    else {
      title = "New Session";
      toolTip = title;
    }

    sessionTitle.setText(title);
    sessionTitle.setToolTipText(toolTip);
  }

  /**
   * Each apply helper changes the conversation through the controller, copies the resulting prompt
   * back into the editor, calls flushConversation and, when asked, moves the caret to the end.
   */
  private void applyCommand(@NotNull OverrideRequest command, boolean moveCaret) {
    sessionController.applyOverride(conversation, command);
    inputBox.setText(conversation.getStatus().getConversationKey().prompt());
    flushConversation();
    if (moveCaret && !isDisposed()) inputBox.moveCaretToEnd();
  }

  private void applyAttachment(@NotNull ReplyRequest reply, boolean moveCaret) {
    sessionController.applyReply(conversation, reply);
    inputBox.setText(conversation.getStatus().getConversationKey().prompt());
    flushConversation();
    if (moveCaret && !isDisposed()) inputBox.moveCaretToEnd();
  }

  private void applyText(@NotNull String text, boolean moveCaret) {
    sessionController.applyText(conversation, text);
    inputBox.setText(conversation.getStatus().getConversationKey().prompt());
    flushConversation();
    if (moveCaret && !isDisposed()) inputBox.moveCaretToEnd();
  }

  /**
   * For example, an agent whose provider's display name is X gives "Run X"; with no agent the
   * label is "Run Agent".
   */
  @NotNull
  private String getRunButtonLabel() {
    AgentRef agent = conversation.getStatus().getAgent();
    return agent != null ? "Run " + aiSettings.getAgentEnvironment().getDetectorHost().getDisplayName(agent.getProvider()) : "Run Agent";
  }

  /**
   * The previous model is passed to the builder along with the update; initial is true only for
   * the first render after a reset, which places the caret at the end. Timing and size counts are
   * logged for each render.
   */
  private void renderConversation(@NotNull DisplayRequest update) {
    boolean initial = renderModel == null;
    renderModel = DisplayModelBuilder.buildModelAfter(update, renderModel);
    long start = AgentStats.startTimer();
    LineModel output = buildRenderedOutput();
    applyRender(output, initial);
    AgentStats.logDuration(
      start, "display.render-and-apply",
      "conversationId=" + update.conversation().id() +
        " runs=" + update.conversation().runs().size() +
        " areas=" + Check.notNull(renderModel).items().size() +
        " renderedCharacters=" + output.text().length() +
        " styles=" + output.getStyleRanges(outputText).length +
        " initial=" + initial
    );
    updateAnimation();
  }

  /**
   * When neither text nor styles changed, the model is just swapped in. Otherwise the method saves
   * the scroll state, diff-replaces the text with redraw off, and restores the view: the end for
   * an initial render, the bottom if it was already there, or else the old top pixel. A change to
   * blocks alone still redraws because painting uses them.
   */
  private void applyRender(@NotNull LineModel renderedOutput, boolean initial) {
    LineModel previous = this.renderedOutput;
    boolean textChanged = !previous.text().equals(renderedOutput.text());
    StyleRange[] oldRanges = previous.getStyleRanges(outputText);
    StyleRange[] newRanges = renderedOutput.getStyleRanges(outputText);
    boolean stylesChanged = !Arrays.equals(oldRanges, newRanges);
    boolean blocksChanged = !previous.blocks().equals(renderedOutput.blocks());
    if (!(textChanged || stylesChanged)) {
      this.renderedOutput = renderedOutput;
      if (initial) moveCaretToEnd(renderedOutput);
    }
    else {
      int topPixel = outputText.getTopPixel();
      boolean atBottom = AgentOutputRenderer.isAtBottom(outputText);
      outputText.setRedraw(false);
      try {
        this.renderedOutput = renderedOutput;
        replaceText(previous.text(), renderedOutput.text());
        outputText.setStyleRanges(newRanges);
        renderedOutput.apply(outputText);
        if (initial) moveCaretToEnd(renderedOutput);
        else if (atBottom) AgentOutputRenderer.scrollToBottom(outputText);
        else outputText.setTopPixel(topPixel);
        outputText.setHorizontalPixel(0);
      }
      finally {
        outputText.setRedraw(true);
      }
    }

    updateEnabledState();
    updateCaretAndHighlight();
    if (textChanged || stylesChanged || blocksChanged) outputText.redraw();
  }

  /**
   * The output is enabled only while it has text; when this already matches, skin class and
   * colours are left alone.
   */
  private void updateEnabledState() {
    boolean hasText = outputText.getCharCount() > 0;
    if (outputText.getEnabled() == hasText) return;

    outputText.setEnabled(hasText);
    outputText.setBackground(null);
    ControlThemes.applySkinClass(hasText ? "no-selection" : "inherit", outputText);
    updateColors();
  }

  /**
   * Theme colours are applied only when the theme defines them; otherwise the widget keeps its
   * current colours.
   */
  private void updateColors() {
    Color background = ControlThemes.findThemeColor("agent.output.body.background", outputText.getDisplay());
    if (background != null)
      ControlThemes.setBackupBackground(background, outputText);
    Color foreground = ControlThemes.findThemeColor("agent.output.body.foreground", outputText.getDisplay());
    if (foreground != null)
      ControlThemes.setBackupForeground(foreground, outputText);
  }

  private void handlePaint(@NotNull Event event) {
    AgentOutputRenderer.paint(renderedOutput, outputText, event);
  }

  private void updateHoverText(@NotNull Event event) {
    hoverText = MarkdownSelectionSupport.findMarkdownAt(event, outputText, renderModel, renderedOutput);
  }

  /**
   * Only a left click on a toggleable block toggles it, and only once a non-empty model exists;
   * any press first clears pressed and refreshes the caret.
   */
  private void handleMouseDown(@NotNull Event event) {
    pressed = false;
    updateCaretAndHighlight();
    if (event.button != 1 || renderModel == null || renderModel.items().isEmpty()) return;

    RenderedBlock block = renderedOutput.blocks().get(outputText.getLineIndex(event.y));
    if (block != null && block.isToggleable()) {
      pressed = true;
      toggleBlock(block);
    }
  }

  /**
   * Mod1+C with a selection copies from the rendered model and consumes the key; without a
   * selection the key passes through. Arrows act only with no selection and no modifiers: left
   * collapses an expanded block and right expands a collapsed one. Either arrow is consumed on a
   * toggleable block even when nothing changes.
   */
  private void handleSelectionKey(@NotNull Event event) {
    if (!event.doit) return;
    if (isCopyKey(event)) {
      if (outputText.getSelectionCount() > 0) {
        copySelection();
        event.doit = false;
      }
      return;
    }

    int key = event.keyCode & 0x100ffff;
    int modifiers = event.stateMask & SWT.MODIFIER_MASK;
    if (outputText.getSelectionCount() > 0 || modifiers != 0) {
      return;
    }

    RenderedBlock block = getBlockAtCaret();
    if (block == null || !block.isToggleable()) return;

    if (key == SWT.ARROW_LEFT) {
      event.doit = false;
      if (block.isExpanded()) toggleBlock(block);
    }
    else if (key == SWT.ARROW_RIGHT) {
      event.doit = false;
      if (!block.isExpanded()) toggleBlock(block);
    }
  }

  /**
   * Enter, keypad Enter or Space with no modifiers toggles the block at the caret, but only when
   * isSelectionInBlock accepts the current selection.
   */
  private void handleKeyDown(@NotNull Event event) {
    if (!event.doit) return;

    int modifiers = event.stateMask & SWT.MODIFIER_MASK;
    if (modifiers != 0) return;

    int key = event.keyCode & 0x100ffff;
    if (!isEnterKey(event) && key != SWT.SPACE && event.character != ' ')
      return;

    RenderedBlock block = getBlockAtCaret();
    if (block == null || !block.isToggleable()) return;

    if (isSelectionInBlock(block)) {
      event.doit = false;
      toggleBlock(block);
    }
  }

  /**
   * An empty selection always counts. A non-empty one counts only if its first and last characters
   * lie on the caret's line and that line maps to this block.
   */
  private boolean isSelectionInBlock(@NotNull RenderedBlock block) {
    Point selection = outputText.getSelection();
    if (selection.x == selection.y) return true;

    int min = Math.min(selection.x, selection.y);
    int max = Math.max(selection.x, selection.y);
    if (min < 0 || max > outputText.getCharCount())
      return false;
    // The caret may sit just past the last character, so it is clamped; for example, with 50
    // characters, offset 50 becomes 49.
    int caretOffset = Math.clamp(outputText.getCaretOffset(), 0, outputText.getCharCount() - 1);
    int lineAtOffset = outputText.getLineAtOffset(caretOffset);
    // Uses the last selected character rather than the end offset, so a selection from 10 to 15
    // checks offsets 10 and 14 and does not spill onto the next line.
    int lastOffset = Math.max(min, max - 1);
    return outputText.getLineAtOffset(min) == lineAtOffset && outputText.getLineAtOffset(lastOffset) == lineAtOffset && renderedOutput.blocks().get(lineAtOffset) == block;
  }

  private void handleWidgetUpdate(@NotNull Event event) {
    Cleanup.asyncExec(this::updateCaretAndHighlight, outputText);
  }

  private void handleFocusGained(@NotNull Event event) {
    focused = true;
    updateCaretAndHighlight();
  }

  private void handleFocusLost(@NotNull Event event) {
    focused = false;
    updateCaretAndHighlight();
  }

  /**
   * The model is toggled by block id and fully re-rendered as a non-initial render, so the scroll
   * position is kept and the animation state is rechecked.
   */
  void toggleBlock(@NotNull RenderedBlock block) {
    if (renderModel == null || !block.isToggleable()) return;

    renderModel = renderModel.withToggled(block.getId());
    applyRender(buildRenderedOutput(), false);
    updateAnimation();
    outputText.getAccessible().sendEvent(32782, null);
    outputText.getAccessible().sendEvent(32778, null);
  }

  /**
   * Null when there are no blocks or no text; otherwise the block for the caret's line, with the
   * caret clamped onto the last character.
   */
  final @Nullable RenderedBlock getBlockAtCaret() {
    if (renderedOutput.blocks().isEmpty()) return null;
    if (outputText.getCharCount() == 0) return null;

    int caretOffset = Math.clamp(outputText.getCaretOffset(), 0, outputText.getCharCount() - 1);
    return renderedOutput.blocks().get(outputText.getLineAtOffset(caretOffset));
  }

  /**
   * The caret is hidden while it rests on a block with no selection. The highlight shows only
   * while focused and without a selection, and redraw and accessibility events fire only when the
   * highlighted id changes.
   */
  private void updateCaretAndHighlight() {
    if (outputText.isDisposed()) return;

    RenderedBlock block = getBlockAtCaret();
    boolean visible = outputText.isTextSelected() || block == null;
    outputText.setCaret(visible ? outputCaret : null);

    String blockId = focused && !outputText.isTextSelected() && block != null ? block.getId() : null;
    if (Objects.equals(activeBlockId, blockId)) return;

    activeBlockId = blockId;
    outputText.redraw();
    outputText.getAccessible().sendEvent(32782, null);
    outputText.getAccessible().sendEvent(32778, null);
  }

  /**
   * Copies from renderedOutput rather than from the widget's text, using the widget's selection
   * offsets.
   */
  final void copySelection() {
    Point selection = outputText.getSelection();
    if (selection.x == selection.y) return;
    Cleanup.copyToClipboard(renderedOutput.substring(selection.x, selection.y));
  }

  private void populateContextMenu(@NotNull ActionSink menu) {
    MarkdownSelectionSupport.addCopyMarkdown(menu, hoverText);
    menu.addSeparator();
    menu.add(new CollapseAllAction(this, "Collapse All"));
    // Flips wrapping on the widget and stores the new value, so the constructor reads it the next
    // time a panel is built.
    menu.add(MenuItemFactory.createCheckItem("Wrap long lines", outputText.getWordWrap(), () -> {
      boolean wrap = !outputText.getWordWrap();
      outputText.setWordWrap(wrap);
      aiSettings.getPreferences().putBoolean("ai.agent.output.wordWrap", wrap);
    }));
  }

  /**
   * Redraw is turned back on in finally, so an exception inside the runnable does not leave
   * mainPane frozen.
   */
  private void runRender(@NotNull Runnable runnable) {
    setRedrawSafe(mainPane, false);
    try {
      runnable.run();
    }
    finally {
      setRedrawSafe(mainPane, true);
    }
  }

  /**
   * Restores the earlier value instead of false, so nested calls keep suppression on until the
   * outermost call ends.
   */
  private void runSuppressedWith(@NotNull Runnable runnable) {
    boolean previous = suppressUpdates;
    suppressUpdates = true;
    try {
      runnable.run();
    }
    finally {
      suppressUpdates = previous;
    }
  }

  /**
   * Places the caret after the last character, then scrolls to the bottom and back to the left
   * edge.
   */
  private void moveCaretToEnd(@NotNull LineModel output) {
    outputText.setSelection(output.text().length());
    AgentOutputRenderer.scrollToBottom(outputText);
    outputText.setHorizontalPixel(0);
  }

  /**
   * Skipped during programmatic updates; otherwise every edit sends the whole editor text to the
   * controller.
   */
  private void onPromptChanged() {
    if (suppressUpdates) return;
    String text = inputBox.getText();
    sessionController.applyText(conversation, text);
  }

  private boolean hasRunningRuns() {
    return renderModel != null && renderModel.items().stream().anyMatch(area -> area.status() == TaskStatus.IN_PROGRESS);
  }

  /**
   * Starts ticking while any item is in progress; otherwise cancels the timer and returns to frame
   * 0.
   */
  final void updateAnimation() {
    if (!hasRunningRuns()) {
      stopAnimationTimer();
      animationFrame = 0;
      return;
    }

    startAnimationTimer();
  }

  private void startAnimationTimer() {
    if (animating || outputText.isDisposed()) return;
    animating = true;
    // timerExec fires once, so onAnimationTick has to call this again to keep the animation going.
    outputText.getDisplay().timerExec(RUNNING_ANIMATION_DELAY_MILLIS, animationTimer);
  }

  private void stopAnimationTimer() {
    animating = false;
    if (!outputText.isDisposed()) {
      outputText.getDisplay().timerExec(-1, animationTimer);
    }
  }

  /**
   * animating is cleared first so the closing startAnimationTimer can schedule the next tick; the
   * tick stops once disposed or when no runs are in progress.
   */
  private void onAnimationTick() {
    animating = false;
    if (isDisposed() || !hasRunningRuns()) return;

    animationFrame = Math.floorMod(animationFrame + 1, 4);
    applyRender(buildRenderedOutput(), false);
    startAnimationTimer();
  }

  /**
   * The panel counts as disposed as soon as either sash child is gone.
   */
  final boolean isDisposed() {
    return contentPane.isDisposed() || this.outputContainer.isDisposed();
  }

  /**
   * Installs at most once; the display is remembered so removeKeyFilter can detach from the same
   * one.
   */
  private void installKeyFilter(@NotNull Display display) {
    if (this.display != null) return;

    this.display = display;
    display.addFilter(SWT.KeyDown, keyFilter);
  }

  private void removeKeyFilter() {
    Display display = this.display;
    this.display = null;
    if (display != null && !display.isDisposed())
      display.removeFilter(SWT.KeyDown, keyFilter);
  }

  /**
   * Replaces only the range that the diff reports as changed. When the new text has fewer lines,
   * the view is first scrolled to the top.
   */
  private void replaceText(@NotNull String oldText, @NotNull String newText) {
    TextChange change = AgentOutputRenderer.diffText(oldText, newText);
    if (!change.isChanged()) return;

    if (Strings.count(newText, '\n') < Strings.count(oldText, '\n')) outputText.setTopPixel(0);
    outputText.replaceTextRange(
      change.getStart(),
      change.getEnd(),
      change.getReplacement()
    );
  }

  private void releaseOutputFont() {
    if (outputFont != null) {
      outputFont.dispose();
      outputFont = null;
    }
  }

  private void releaseOutputController() {
    if (outputController != null) {
      outputController.uninstall();
      outputController = null;
    }
  }

  /**
   * The first weight is the output and the second the composer; the defaults are 3 and 2.
   */
  private void restoreWeights() {
    if (settingsPrefix == null) {
      weightedPane.setWeights(new int[]{3, 2});
      return;
    }

    weightedPane.setWeights(new int[]{
      aiSettings.getPreferences().getInt(settingsPrefix + ".outputWeight", 3),
      aiSettings.getPreferences().getInt(settingsPrefix + ".mainWeight", 2),
    });
  }

  /**
   * Only a two-entry weight array is saved, stored under the same keys restoreWeights reads.
   */
  private void saveWeights() {
    if (settingsPrefix == null || isDisposed()) return;

    int[] weights = weightedPane.getWeights();
    if (weights.length != 2) return;

    aiSettings.getPreferences().putInt(settingsPrefix + ".mainWeight", weights[1]);
    aiSettings.getPreferences().putInt(settingsPrefix + ".outputWeight", weights[0]);
  }

  /**
   * Needs exactly Mod1 with no other modifier; the key is upper-cased, so lower-case c matches.
   */
  private static boolean isCopyKey(@NotNull Event event) {
    int key = event.keyCode & 0x100ffff;
    return (event.stateMask & SWT.MODIFIER_MASK) == SWT.MOD1 && Character.toUpperCase((char) key) == 'C';
  }

  /**
   * Needs exactly Mod1 and Shift together with Enter or keypad Enter.
   */
  private static boolean isSendKey(@NotNull Event event) {
    return (event.stateMask & SWT.MODIFIER_MASK) == (SWT.MOD1 | SWT.SHIFT) && isEnterKey(event);
  }

  private static void setRedrawSafe(@NotNull Control control, boolean flag) {
    if (!control.isDisposed()) control.setRedraw(flag);
  }

  private static boolean isEnterKey(@NotNull Event event) {
    int key = event.keyCode & 0x100ffff;
    return key == SWT.CR || key == SWT.KEYPAD_CR;
  }

  @NotNull
  private static Composite createInnerComposite(@NotNull Composite parent) {
    return WidgetSetup.createComposite(parent);
  }

  /**
   * The label sits in the fixed middle column between two fill columns, which keeps it centred
   * both ways in the title area.
   */
  private static @NotNull Label createTitleLabel(@NotNull Composite parent) {
    Label label = new Label(parent, SWT.WRAP | SWT.CENTER);
    label.setFont(Cleanup.getTheme().getLabelFont());
    GridBuilder grid = GridBuilder.create(parent);
    grid.addFillRow();
    grid.addFillColumn();
    grid.addColumn();
    grid.addFillColumn();
    grid.add(label, 1, 0, Alignment.CENTER, Alignment.CENTER);
    return label;
  }

  /**
   * Skips setText and the layout request when the text is unchanged.
   */
  private static void setLabelText(@NotNull Label label, @NotNull String s) {
    if (Objects.equals(label.getText(), s)) return;

    label.setText(s);
    label.getParent().requestLayout();
  }

  /**
   * Builds the title from the agent's display name, or its raw id if it cannot be found, plus
   * model, effort, the start date when the timestamp is positive, and the turn label. With no turn
   * label, only the text before the last ": " is kept.
   */
  @NotNull
  private String formatRunSummary(@NotNull StoreMetadata metadata) {
    String date = metadata.startedAt() > 0 ? aiSettings.getDateFormatProvider().getDateFormatter().format(new Date(metadata.startedAt())) : null;
    AgentDetectorHost agents = aiSettings.getAgentEnvironment().getDetectorHost();
    Identified agent = agents.findById(metadata.agentId());
    String title = AgentLabels.buildTitle(
      agent != null ? agents.getDisplayName(agent) : metadata.agentId(),
      Strings.defaultIfBlank(metadata.options().getModel()),
      Strings.defaultIfBlank(metadata.options().getEffort()),
      date,
      Strings.nullToEmpty(metadata.getTurnLabel()),
      null
    );
    return metadata.getTurnLabel() != null ? title : title.substring(0, title.lastIndexOf(": "));
  }

  /**
   * Returns a bold font with each entry's name and height; the caller owns it and must dispose it.
   */
  @NotNull
  private static Font copyFont(@NotNull StyledText text) {
    FontData[] fontData = text.getFont().getFontData();
    FontData[] boldFontData = new FontData[fontData.length];
    for (int i = 0; i < fontData.length; i++) {
      boldFontData[i] = new FontData(fontData[i].getName(), fontData[i].getHeight(), SWT.BOLD);
    }
    return new Font(text.getDisplay(), boldFontData);
  }

  /**
   * Needs a non-null render model and uses the current animation frame, so the same model renders
   * differently from tick to tick.
   */
  final @NotNull LineModel buildRenderedOutput() {
    return AgentOutputRenderer.render(Check.notNull(renderModel), animationFrame);
  }
}
