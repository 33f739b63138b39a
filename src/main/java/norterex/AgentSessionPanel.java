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
  private static final int RUNNING_ANIMATION_DELAY_MILLIS = 200;

  @NotNull
  private final AppContext aiSettings;
  @Nullable
  private final String settingsPrefix;

  
  private final @NotNull Composite parent;
  private final @NotNull Listener hideListener;
  private final @NotNull CardStack mainPane;
  private final @NotNull WeightedSash weightedPane;
  private final @NotNull Composite toolbarArea;
  private final @NotNull CardStack contentPane;
  private final @NotNull CardStack outputContainer;
  
  private final @NotNull Label titleLabel;

  
  private final @NotNull Composite leftArea;
  private final @NotNull SessionTitleLabel sessionTitle;
  private final @NotNull PromptEditor inputBox;
  private final @NotNull SendAction sendAction;
  private final @NotNull DictationButton dictateControl;
  private final @NotNull DictationController dictationController;
  private final @NotNull PresetsSelector configureControl;
  private final @NotNull PromptsMenuButton promptsControl;
  private final @NotNull Button sendButton;
  private final @NotNull Button cancelButton;
  final @NotNull StyledText outputText;
  private final @NotNull Caret outputCaret;
  private final @NotNull Listener keyFilter;
  private final @NotNull Runnable animationTimer;
  private final @NotNull AgentManager sessionController;
  @NotNull
  ConversationState conversation;
  @Nullable
  private Runnable conversationUnsubscribe;

  
  @Nullable
  private AgentConfig lastState;

  
  private @Nullable Display display;
  private @Nullable String hoverText;
  private @Nullable Font outputFont;
  private @Nullable OutputController outputController;
  @Nullable
  private CommitOrBranchTarget agentSelection;
  @Nullable
  private Transcript currentRun;
  @Nullable
  private String currentRunId;
  @Nullable
  OutputRun renderModel;
  @NotNull
  private LineModel renderedOutput = LineModel.empty();
  
  @NotNull
  private List entries = List.of();

  
  private @Nullable String activeBlockId;
  private boolean expandedFlag;
  private boolean focused;
  boolean pressed;

  
  private int animationFrame;
  private boolean animating;
  private boolean suppressUpdates;

  public AgentSessionPanel(@NotNull AppContext aiSettings, @NotNull Supplier settings, @NotNull Composite parent,
                           @NotNull ErrorReporter errorReporter, @Nullable String settingsPrefix,
                           @NotNull Consumer populateHeaderContextMenu, @NotNull Consumer populateContributorsContextMenu, @NotNull Runnable hideHandler,
                           @NotNull AgentManager sessionController, @NotNull AgentRunner agentRunner) {
    this.aiSettings = aiSettings;
    this.sessionController = sessionController;
    conversation = sessionController.createDraft();
    this.settingsPrefix = settingsPrefix;
    this.parent = parent;

    sendAction = new SendAction(aiSettings, sessionController, agentRunner, () -> conversation, "  Send  ");
    Action2 sendSubmit = sendAction.getAction();

    mainPane = new CardStack(parent);
    toolbarArea = createInnerComposite(mainPane);
    titleLabel = createTitleLabel(toolbarArea);

    weightedPane = new WeightedSash(mainPane, SWT.VERTICAL);

    this.outputContainer = new CardStack(weightedPane);

    contentPane = new CardStack(weightedPane);
    leftArea = WidgetSetup.createComposite(contentPane);
    sessionTitle = new SessionTitleLabel(leftArea);
    sessionTitle.setFont(Cleanup.getTheme().getTitleFont());
    inputBox = new PromptEditor(leftArea, this::onPromptChanged, this::flushConversation, sendSubmit::run);
    WidgetUtil.setPreferredSize(inputBox.getControl(), new Point(300, 100));
    hideListener = event -> {
      flushConversation();
      hideHandler.run();
    };
    mainPane.addListener(SWT.Hide, hideListener);
    parent.addListener(SWT.Hide, hideListener);
    dictateControl = new DictationButton(leftArea, "Dictate");
    dictationController = new DictationController(aiSettings, settings, errorReporter, contentPane, dictateControl, inputBox::insertText, this::refreshOutput, this::getRunButtonLabel, this::isDisposed);
    configureControl = new PresetsSelector(leftArea, new AgentSessionRunTask(this, DisplayHelper.format("Configure"), aiSettings, errorReporter));
    promptsControl = new PromptsMenuButton("Prompts");

    Button btnPrompts = promptsControl.createButton(leftArea);
    promptsControl.setItems(menu -> PromptMenus.addPromptMenuItems(menu, conversation.getStatus(), entries, command -> applyCommand(command, true), reply -> applyAttachment(reply, true), text -> applyText(text, true), () -> sessionController.renameAgent(conversation)));
    Composite btnGroup = WidgetSetup.createComposite(leftArea);
    sendButton = ButtonBuilder.button(sendSubmit, btnGroup);
    cancelButton = ButtonBuilder.button(sendAction.getCancelAction(), btnGroup);
    WidgetUtil.setMargins(btnGroup, new Margins(0, 0, 0, WidgetUtil.getPreferredSize(sendButton).y));

    GridBuilder grid = GridBuilder.of(btnGroup, true);
    int column = grid.column();
    grid.add(sendButton, column, grid.row());
    grid.add(cancelButton, column, grid.row());

    SectionBuilder section = SectionBuilder.of(leftArea);
    section.add(configureControl.getControl());
    section.gap();
    section.addAligned(sessionTitle, Alignment.CENTER);
    section.gap();
    section.add(btnPrompts);
    section.gap();
    section.add(dictateControl.getControl());
    section.end();
    section.add(btnGroup);
    section.end();
    GridBuilder leftGrid = GridBuilder.of(leftArea, true);
    leftGrid.first();
    leftGrid.stretch();
    leftGrid.row();
    leftGrid.add(section.getControl(), leftGrid.column(), 0, 1, 3);
    leftGrid.next();
    leftGrid.add(inputBox.getControl(), leftGrid.fillColumn(), 0, 1, 3);
    contentPane.show(leftArea);

    Composite outputArea = WidgetSetup.createComposite(this.outputContainer);
    boolean wordWrapRaw = aiSettings.getSettings().getBoolean("ai.agent.output.wordWrap", false);
    outputText = WidgetSetup.styledText(outputArea, SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
    outputText.setFont(Cleanup.getTheme().getOutputFont());
    updateColors();
    outputCaret = outputText.getCaret();
    outputText.setWordWrap(wordWrapRaw);
    AgentOutputRenderer.install(outputText, () -> {
      if (currentRun != null) populateContributorsContextMenu.accept(currentRun.getId());
    });

    outputFont = copyFont(outputText);

    outputText.addListener(SWT.MenuDetect, this::updateHoverText);

    CommitLinkHandler linkHandler = new CommitLinkHandler(populateHeaderContextMenu, this::populateContextMenu);
    outputController = new AgentTextContextHandler(this, outputText, linkHandler, linkHandler);
    outputController.install(outputText);
    AccessibleNames.label("Agent Output", outputText);
    outputText.getAccessible().addAccessibleControlListener(new SessionAccessibleAdapter(this));
    outputText.addListener(SWT.Paint, this::handlePaint);
    outputText.addListener(SWT.MouseDown, this::handleMouseDown);
    CursorState handCursor = ChangeSet.track(SWT.CURSOR_HAND, outputText);
    Listener cursorListener = event -> {
      Point point = outputText.toControl(event.display.getCursorLocation());

      RenderedBlock block = event.type != SWT.MouseExit && outputText.getClientArea().contains(point) ? renderedOutput.blocks().get(outputText.getLineIndex(point.y)) : null;
      handCursor.set(block != null && block.isToggleable());
    };
    outputText.addListener(SWT.MouseMove, cursorListener);
    outputText.addListener(SWT.MouseEnter, cursorListener);
    outputText.addListener(SWT.MouseExit, cursorListener);
    outputText.addListener(SWT.Paint, cursorListener);
    outputText.addListener(SWT.KeyDown, this::handleKeyDown);
    outputText.addListener(3005, this::handleSelectionKey);
    outputText.addListener(3011, this::handleWidgetUpdate);
    outputText.addListener(SWT.FocusIn, this::handleFocusGained);
    outputText.addListener(SWT.FocusOut, this::handleFocusLost);
    outputText.addListener(SWT.Dispose, event -> {
      outputCaret.dispose();
      releaseOutputFont();
      outputController = null;
    });
    WidgetUtil.setPreferredSize(outputText, new Point(700, 360));

    SingleChildLayout.of(outputArea).fill(outputText);
    this.outputContainer.show(outputArea);
    restoreWeights();
    contentPane.addListener(SWT.Resize, event -> saveWeights());
    mainPane.show(weightedPane);
    keyFilter = this::handleSendShortcut;
    animationTimer = this::onAnimationTick;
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
    promptsControl.attachTo(settings);
    dictateControl.attachTo(settings);
    settings.add(sendButton);
    settings.add(cancelButton);
  }

  public void dispose() {
    if (!parent.isDisposed()) parent.removeListener(SWT.Hide, hideListener);
    resetState();
    dictationController.cancel();
    removeKeyFilter();
    releaseOutputController();
    releaseOutputFont();
    if (!mainPane.isDisposed()) mainPane.dispose();
  }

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

  public void setConversation(@NotNull ConversationState conversation, @Nullable CommitOrBranchTarget agentSelection) {
    if (this.conversation == conversation && Objects.equals(this.agentSelection, agentSelection))
      return;

    resetState();

    this.conversation = conversation;
    this.agentSelection = agentSelection;

    subscribeToConversation();
  }

  public boolean isInputFocused() {
    return mainPane.current() == toolbarArea;
  }

  public void showInputArea(boolean inputVisible) {
    runRender(() -> mainPane.show(inputVisible ? toolbarArea : weightedPane));
  }

  public void sendPrompt() {
    if (!isDisposed()) inputBox.focus();
  }

  public void focusOutput() {
    if (isDisposed()) return;
    moveCaretToEnd(renderedOutput);
    outputText.setFocus();
  }

  public void flushConversation() {
    if (isDisposed()) return;
    sessionController.cancelRun(conversation);
  }

  private void resetState() {
    flushConversation();
    if (conversationUnsubscribe != null) {
      conversationUnsubscribe.run();
      conversationUnsubscribe = null;
    }
    stopAnimationTimer();
    animationFrame = 0;
    hoverText = null;
    dictationController.clear();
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
    runSuppressedWith(() -> applyState(conversation.getStatus()));
  }

  private void subscribeToConversation() {
    ConversationState conversation = this.conversation;
    conversationUnsubscribe = conversation.subscribe(update -> {
      if (this.conversation != conversation || isDisposed()) return;
      runSuppressedWith(() -> {
        AgentRef agent = update.getState().getAgent();
        AgentRef previousAgent = lastState != null ? lastState.getAgent() : null;
        if (agent != null && (previousAgent == null || !previousAgent.getId().equals(agent.getId()))) {
          dictationController.reset();
        }
        entries = update.getEntries();
        if (!update.getState().applyTo(dictationController.isBusy()).equals(lastState))
          applyState(update.getState());

        updatePromptsEnabled(update.getState().applyTo(dictationController.isBusy()));
        if (update.getRun() != currentRun || !Objects.equals(update.getRunId(), currentRunId)) {
          currentRun = update.getRun();
          currentRunId = update.getRunId();
          if (update.getRun() != null)
            renderConversation(new ConversationUpdate(update.getRun(), aiSettings.getAgents().getRegistry(), Check.notNull(update.getRunId())));
        }
      });
    });
  }

  private void applyState(@NotNull AgentConfig state) {
    AgentConfig newState = state.applyTo(dictationController.isBusy());
    AgentConfig lastState = this.lastState;
    this.lastState = newState;
    boolean idChanged = lastState == null || !lastState.getId().equals(newState.getId());

    sendAction.setState(newState);
    boolean configChanged = idChanged || !Objects.equals(lastState.getAgent(), newState.getAgent()) || !lastState.getModel().equals(newState.getModel()) || !lastState.getInput().getOptions().equals(newState.getInput().getOptions()) || lastState.getEffort() != newState.getEffort();
    if (configChanged) {
      ConversationState conversation = this.conversation;
      BooleanSupplier supplier = () -> !isDisposed() && this.conversation == conversation && conversation.getStatus().getId().equals(newState.getId());
      configureControl.update(newState, setting -> {
        if (supplier.getAsBoolean()) {
          sessionController.applySetting(conversation, setting);
          flushConversation();
        }
      });
    }
    if (newState.getTitle() != null) setLabelText(titleLabel, newState.getTitle());

    if (newState.getAgent() != null) inputBox.setText(newState.getInput().getPrompt());
    
    updateTitle(newState);
    inputBox.setEnabled(newState.isPromptEnabled());
    inputBox.setEditable(newState.isEditable());
    updatePromptsEnabled(newState);
    dictationController.refreshView(newState.isDictationEnabled(), newState.isDictationVisible());

    if (configChanged) {
      leftArea.layout(true, true);
    }

    if (newState.isRunning() && Check.notNull(newState.getAgent()).isIdle() && (idChanged || !lastState.isRunning())) {
      inputBox.refresh();
    }
  }

  private void updatePromptsEnabled(@NotNull AgentConfig state) {
    AgentRef agent = state.getAgent();
    boolean hasContent = !entries.isEmpty() || !state.getInput().getPrompt().isBlank() || agent != null && (!agent.getTools().isEmpty() || !agent.getOutputs().isEmpty());
    promptsControl.setEnabled(state.getPromptsAllowed() && hasContent);
  }

  private void handleSendShortcut(@NotNull Event event) {
    if (event.doit && !isDisposed() && isSendKey(event) && FocusTracker.isFocused(mainPane, true)) {
      Action2 action = sendAction.getAction();
      if (!action.isEnabled()) return;

      event.doit = false;
      event.type = SWT.None;
      action.run();
    }
  }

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
      String agentName = aiSettings.getAgents().getRegistry().getDisplayName(agent.getId());
      toolTip = AgentLabels.titleFor(agentName, agentSelection);
      title = agentSelection != null
        ? AgentLabels.runLabel(agentName, expandedFlag, agentSelection.getName(), agentSelection.getBranch())
        : toolTip;
    }
    else {
      title = "New Session";
      toolTip = title;
    }

    sessionTitle.setText(title);
    sessionTitle.setToolTipText(toolTip);
  }

  private void applyCommand(@NotNull OverrideRequest command, boolean moveCaret) {
    sessionController.applyOverride(conversation, command);
    inputBox.refresh();
    flushConversation();
    if (moveCaret && !isDisposed()) inputBox.moveCaretToEnd();
  }

  private void applyAttachment(@NotNull ReplyRequest reply, boolean moveCaret) {
    sessionController.applyReply(conversation, reply);
    inputBox.refresh();
    flushConversation();
    if (moveCaret && !isDisposed()) inputBox.moveCaretToEnd();
  }

  private void applyText(@NotNull String text, boolean moveCaret) {
    sessionController.applyEdit(conversation, text);
    inputBox.refresh();
    flushConversation();
    if (moveCaret && !isDisposed()) inputBox.moveCaretToEnd();
  }

  @NotNull
  private String getRunButtonLabel() {
    AgentRef agent = conversation.getStatus().getAgent();
    return agent != null ? "Run " + aiSettings.getAgents().getRegistry().getDisplayName(agent.getId()) : "Run Agent";
  }

  private void renderConversation(@NotNull ConversationUpdate update) {
    boolean initial = renderModel == null;
    renderModel = DisplayModelBuilder.build(update, renderModel);
    long start = AgentStats.startTimer();
    LineModel output = buildRenderedOutput();
    applyRender(output, initial);
    AgentStats.logDuration(
      start, "display.render-and-apply",
      "conversationId=" + update.getRun().getId() +
        " runs=" + update.getRun().getRuns().size() +
        " areas=" + Check.notNull(renderModel).getAreas().size() +
        " renderedCharacters=" + output.text().length() +
        " styles=" + output.getStyleRanges(outputText).length +
        " initial=" + initial
    );
    updateAnimation();
  }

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

  private void updateEnabledState() {
    boolean hasText = outputText.getCharCount() > 0;
    if (outputText.getEnabled() == hasText) return;

    outputText.setEnabled(hasText);
    outputText.setBackground(null);
    ControlThemes.applySkinClass(hasText ? "no-selection" : "inherit", outputText);
    updateColors();
  }

  private void updateColors() {
    Color background = ControlThemes.findThemeColor("agent.output.body.background", outputText.getDisplay());
    if (background != null)
      ControlThemes.setBackupBackground(background, outputText);
    Color foreground = ControlThemes.findThemeColor("agent.output.body.foreground", outputText.getDisplay());
    if (foreground != null)
      ControlThemes.setBackupForeground(foreground, outputText);
  }

  private void handlePaint(@NotNull Event event) {
    AgentOutputRenderer.paint(renderedOutput, outputText, outputFont, activeBlockId, event);
  }

  private void updateHoverText(@NotNull Event event) {
    hoverText = MarkdownSelectionSupport.findMarkdownAt(event, outputText, renderModel, renderedOutput);
  }

  private void handleMouseDown(@NotNull Event event) {
    pressed = false;
    updateCaretAndHighlight();
    if (event.button != 1 || renderModel == null || renderModel.getAreas().isEmpty()) return;

    RenderedBlock block = renderedOutput.blocks().get(outputText.getLineIndex(event.y));
    if (block != null && block.isToggleable()) {
      pressed = true;
      toggleBlock(block);
    }
  }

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

  private boolean isSelectionInBlock(@NotNull RenderedBlock block) {
    Point selection = outputText.getSelection();
    if (selection.x == selection.y) return true;

    int min = Math.min(selection.x, selection.y);
    int max = Math.max(selection.x, selection.y);
    if (min < 0 || max > outputText.getCharCount())
      return false;
    int caretOffset = Math.clamp(outputText.getCaretOffset(), 0, outputText.getCharCount() - 1);
    int lineAtOffset = outputText.getLineAtOffset(caretOffset);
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

  private void toggleBlock(@NotNull RenderedBlock block) {
    if (renderModel == null || !block.isToggleable()) return;

    renderModel = renderModel.withToggled(block.getId());
    applyRender(buildRenderedOutput(), false);
    updateAnimation();
    outputText.getAccessible().sendEvent(32782, null);
    outputText.getAccessible().sendEvent(32778, null);
  }

  final @Nullable RenderedBlock getBlockAtCaret() {
    if (renderedOutput.blocks().isEmpty()) return null;
    if (outputText.getCharCount() == 0) return null;

    int caretOffset = Math.clamp(outputText.getCaretOffset(), 0, outputText.getCharCount() - 1);
    return renderedOutput.blocks().get(outputText.getLineAtOffset(caretOffset));
  }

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

  final void copySelection() {
    Point selection = outputText.getSelection();
    if (selection.x == selection.y) return;
    Cleanup.copyToClipboard(renderedOutput.substring(selection.x, selection.y));
  }

  private void populateContextMenu(@NotNull ActionSink menu) {
    MarkdownSelectionSupport.addCopyMarkdown(menu, hoverText);
    menu.addSeparator();
    menu.add(new CollapseAllAction(this, "Collapse All"));
    menu.add(MenuItemFactory.check("Wrap long lines", outputText.getWordWrap(), wrapped -> {
      boolean wrap = !wrapped;
      outputText.setWordWrap(wrap);
      aiSettings.getSettings().putBoolean("ai.agent.output.wordWrap", wrap);
    }));
  }

  private void runRender(@NotNull Runnable runnable) {
    setRedrawSafe(mainPane, false);
    try {
      runnable.run();
    }
    finally {
      setRedrawSafe(mainPane, true);
    }
  }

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

  private void moveCaretToEnd(@NotNull LineModel output) {
    outputText.setSelection(output.text().length());
    AgentOutputRenderer.scrollToBottom(outputText);
    outputText.setHorizontalPixel(0);
  }

  private void onPromptChanged() {
    if (suppressUpdates) return;
    String text = inputBox.getText();
    sessionController.applyEdit(conversation, text);
  }

  private boolean hasRunningRuns() {
    return renderModel != null && renderModel.getAreas().stream().anyMatch(area -> area.getStatus() == TaskStatus.IN_PROGRESS);
  }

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
    outputText.getDisplay().timerExec(RUNNING_ANIMATION_DELAY_MILLIS, animationTimer);
  }

  private void stopAnimationTimer() {
    animating = false;
    if (!outputText.isDisposed()) {
      outputText.getDisplay().timerExec(-1, animationTimer);
    }
  }

  private void onAnimationTick() {
    animating = false;
    if (isDisposed() || !hasRunningRuns()) return;

    animationFrame = Math.floorMod(animationFrame + 1, 4);
    applyRender(buildRenderedOutput(), false);
    startAnimationTimer();
  }

  final boolean isDisposed() {
    return contentPane.isDisposed() || this.outputContainer.isDisposed();
  }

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

  private void replaceText(@NotNull String oldText, @NotNull String newText) {
    TextChange change = AgentOutputRenderer.diff(oldText, newText);
    if (!change.isChanged()) return;

    if (Strings.count(newText, '\n') < Strings.count(oldText, '\n')) outputText.setTopPixel(0);
    outputText.replaceTextRange(
      change.getStart(),
      change.getLength(),
      change.getText()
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

  private void restoreWeights() {
    if (settingsPrefix == null) {
      weightedPane.setWeights(new int[]{3, 2});
      return;
    }

    weightedPane.setWeights(new int[]{
      aiSettings.getSettings().getInt(settingsPrefix + ".outputWeight", 3),
      aiSettings.getSettings().getInt(settingsPrefix + ".mainWeight", 2),
    });
  }

  private void saveWeights() {
    if (settingsPrefix == null || isDisposed()) return;

    int[] weights = weightedPane.getWeights();
    if (weights.length != 2) return;

    aiSettings.getSettings().putInt(settingsPrefix + ".mainWeight", weights[1]);
    aiSettings.getSettings().putInt(settingsPrefix + ".outputWeight", weights[0]);
  }

  private static boolean isCopyKey(@NotNull Event event) {
    int key = event.keyCode & 0x100ffff;
    return (event.stateMask & SWT.MODIFIER_MASK) == SWT.MOD1 && Character.toUpperCase((char) key) == 'C';
  }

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

  private static @NotNull Label createTitleLabel(@NotNull Composite parent) {
    Label label = new Label(parent, SWT.WRAP | SWT.CENTER);
    label.setFont(Cleanup.getTheme().getLabelFont());
    GridBuilder grid = GridBuilder.of(parent, true);
    grid.first();
    grid.fillColumn();
    grid.column();
    grid.fillColumn();
    grid.add(label, 1, 0, Alignment.CENTER, Alignment.CENTER);
    return label;
  }

  private static void setLabelText(@NotNull Label label, @NotNull String s) {
    if (Objects.equals(label.getText(), s)) return;

    label.setText(s);
    label.getParent().requestLayout();
  }

  @NotNull
  private String formatRunSummary(@NotNull StoreMetadata metadata) {
    String date = metadata.getStartedAt() > 0 ? aiSettings.getFormats().dateTime().format(new Date(metadata.getStartedAt())) : null;
    return AgentLabels.buildTitle(
      aiSettings.getAgents().getRegistry().getDisplayName(metadata.getAgentId()),
      Strings.defaultIfBlank(metadata.getModel()),
      Strings.defaultIfBlank(metadata.getEffort()),
      date,
      metadata.getCount(),
      metadata.getDuration()
    );
  }

  @NotNull
  private static Font copyFont(@NotNull StyledText text) {
    FontData[] fontData = text.getFont().getFontData();
    FontData[] boldFontData = new FontData[fontData.length];
    for (int i = 0; i < fontData.length; i++) {
      boldFontData[i] = new FontData(fontData[i].getName(), fontData[i].getHeight(), SWT.BOLD);
    }
    return new Font(text.getDisplay(), boldFontData);
  }

  final @NotNull LineModel buildRenderedOutput() {
    return AgentOutputRenderer.build(Check.notNull(renderModel), animationFrame);
  }
}
