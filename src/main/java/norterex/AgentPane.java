/*
 * Builds the agent pane and stacks its parts with ModelLayout. From the top they are a
 * conversation picker with a new/delete toolbar, an open settings area, a model-settings link
 * beside the model settings pane, and the prompt editor. The package-private constructor gets a
 * controller from the panel's owner and hands its actions and handlers to the public constructor.
 * It then records the path and conversation and finally calls place. The link's enabled state
 * follows the model-settings action through a listener that is removed when the root is disposed.
 * Clicking the link relies on setModel having stored the popup action.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentPane {

  @NotNull
  final Composite root;
  @NotNull
  private final ConversationPane conversationPane;
  @NotNull
  private final Control actionBar;
  @NotNull
  final Composite settingsArea;
  @NotNull
  private final Link modelLink;
  @NotNull
  private final Action2 modelSettings;
  @NotNull
  final PromptEditor outputView;
  @NotNull
  private final ModelSettingsPane modelSettingsPane;
  @Nullable
  private Action modelAction;
  @NotNull
  private String modelLabel = "Model Settings...";
  // set by the agents panel's constructor: the repository's pane and what drives its conversation
  @Nullable
  private AgentPaneController controller;
  @Nullable
  private Path path;
  @Nullable
  private ConversationRef conversation;
  @Nullable
  private Refreshable refreshable;

  /** The agents panel's pane of the repository: its controls hand on to the controller the panel's owner gives. */
  AgentPane(@NotNull com.miratra.norterex.AppContext _context,
            @NotNull FileMonitor2 _fileMonitor,
            @NotNull WorkspaceStore _repositories,
            @NotNull BranchActionSink _logOpener,
            @NotNull RepositoryPanel _panel,
            @NotNull ContainerPane _container,
            @NotNull ConversationRef _conversation) {
    // The controller has to exist before delegating, because the public constructor takes its
    // actions and handlers as arguments.
    final AgentPaneController _controller = _panel.getOwner().attach(_conversation);
    // The same promptEdited method serves as both the send handler and the cancel handler.
    this(_container, _context.getDateFormatProvider(), _context.getAgentEnvironment().getDetectorHost(),
         _controller.getNewAction(), _controller.getDeleteAction(), _controller.getSendAction(), _controller.getStopAction(),
         _controller.getModelSettingsAction(), _controller::promptEdited, _controller::promptEdited, _controller::showConversation);
    this.controller = _controller;
    this.path = _conversation.getPath().normalize();
    this.conversation = _conversation;
    // an ended run refreshes what the pane was bound to
    _controller.onFinished(() -> {
      // Both fields are read when the run ends, so a later bind changes what gets refreshed; while
      // no refreshable is bound, nothing happens.
      if (refreshable != null && this.conversation != null) {
        refreshable.refresh(this.conversation);
      }
    });
    // Called last, once controller, path and conversation are all set.
    _controller.place(this);
  }

  public AgentPane(
    @NotNull Composite _parent,
    @NotNull DateFormatProvider _dateFormatProvider,
    @NotNull AgentSessionOperations _ops,
    @NotNull Action2 _newConversationAction,
    @NotNull Action2 _deleteConversationAction,
    @NotNull Action2 _sendAction,
    @NotNull Action2 _abortAction,
    @NotNull Action2 _modelSettingsAction,
    @NotNull Runnable _sendHandler,
    @NotNull Runnable _cancelHandler,
    @NotNull Consumer<String> _conversationListener) {
    this.modelSettings = _modelSettingsAction;
    // Starts disabled until setModel receives an editable model, so the link created below starts
    // disabled too.
    modelSettings.setEnabled(false);

    root = WidgetSetup.createComposite(_parent);

    // INHERIT_DEFAULT lets the child composites draw on root's themed background.
    root.setBackgroundMode(SWT.INHERIT_DEFAULT);
    ControlThemes.setThemeHandler(root, _colorTheme -> {
      Color _background = _colorTheme.getColor("shell.background");
      Color _foreground = _colorTheme.getColor("shell.foreground");
      // Falls back to the system widget colors when the theme defines no shell colors.
      root.setBackground(_background != null ? _background : root.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
      root.setForeground(_foreground != null ? _foreground : root.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
    });

    Composite _conversation = WidgetSetup.createComposite(root);
    ControlThemes.setSkinClass("inherit", _conversation);
    conversationPane = new ConversationPane(_conversation, _dateFormatProvider, _ops, "Select Agent conversation", _conversationListener);
    ToolBarBuilder _tb = ToolBarBuilder.create(_conversation);
    _tb.fill(_config -> {
      _config.add(_newConversationAction);
      _config.add(_deleteConversationAction);
    });
    actionBar = _tb.getControl();
    ControlThemes.setSkinClass("inherit", actionBar);
    AccessibilityNames.setName("Agent conversation actions", actionBar);
    RowBuilder _rb1 = RowBuilder.in(_conversation);
    _rb1.addFirst(conversationPane.getControl());
    _rb1.apply();
    _rb1.add(actionBar);

    // Left empty here and exposed through getSettingsArea; ModelLayout gives it the height left
    // over after the prompt editor.
    settingsArea = WidgetSetup.createComposite(root);

    final Composite _settings = WidgetSetup.createComposite(root);
    ControlThemes.setSkinClass("inherit", _settings);
    modelLink = WidgetSetup.createLink(" <a>Model Settings...</a>", _e -> openModelSettings(), _settings);
    modelLink.setEnabled(modelSettings.isEnabled());
    final int _size = WidgetUtil.getPreferredSize(modelLink).y;
    // The minimum is a square of the link's preferred height, so the link can still shrink narrow;
    // updateModelLabel then shortens its text to fit.
    WidgetUtil.setMinimumSize(modelLink, new Point(_size, _size));
    AccessibilityNames.setName("Agent model configuration", modelLink);
    modelLink.addListener(SWT.Resize, _e -> updateModelLabel());
    final EnabledListener _enabledListener = _action -> {
      // Only "Enabled" changes matter, and the disposed check skips updates once the link is gone.
      if ("Enabled".equals(_action) && !modelLink.isDisposed()) {
        modelLink.setEnabled(modelSettings.isEnabled());
      }
    };
    modelSettings.addListener(_enabledListener);
    // The action comes from outside and may outlive this pane, so its listener is removed on
    // dispose.
    root.addListener(SWT.Dispose, _e -> modelSettings.removeListener(_enabledListener));
    modelSettingsPane = new ModelSettingsPane(_settings, _sendAction, _abortAction);
    RowBuilder _rb2 = RowBuilder.in(_settings);
    _rb2.addFirst(modelLink);
    _rb2.apply();
    _rb2.add(modelSettingsPane.getControl());
    outputView = new PromptEditor(root, _sendHandler, _cancelHandler, _sendAction::run);
    outputView.setVerticalBarVisible(false);
    // Set last because ModelLayout reads root, settingsArea and outputView from this instance.
    root.setLayout(new ModelLayout(this, _conversation, _settings));

    // the prompt's height depends on its text
    outputView.getControl().addListener(SWT.Modify, _e -> root.layout(false));
  }

  @NotNull
  public Control getControl() {
    return root;
  }

  @NotNull
  AgentPaneController controller() {
    // Only the package-private constructor sets the controller; a pane built with the public
    // constructor has none, and Check.notNull rejects the null.
    return Check.notNull(controller);
  }

  @NotNull
  Path getPath() {
    // Like controller, the path is only set by the package-private constructor.
    return Check.notNull(path);
  }

  /** The repository the pane shows, and what refreshes itself once a run of it ends. */
  void bind(@NotNull ConversationRef _conversation, @Nullable Refreshable _refreshable) {
    conversation = _conversation;
    refreshable = _refreshable;
  }

  /** The selected pane takes the keyboard focus in its prompt. */
  void setSelected(boolean _selected) {
    // The disposed check prevents focusing a prompt whose pane is already gone.
    if (_selected && !root.isDisposed()) {
      outputView.focus();
    }
  }

  void dispose() {
    if (!root.isDisposed()) {
      root.dispose();
    }
  }

  @NotNull
  public Composite getSettingsArea() {
    return settingsArea;
  }

  public void sendPrompt(
    @NotNull String _prompt,
    @NotNull String _mode,
    @Nullable ConversationSelector _provider,
    @NotNull List<String> _filePaths,
    @NotNull Consumer<AgentResult> _callback,
    @NotNull BiConsumer<ConversationSelector, AgentEventSink> _statusListener,
    @Nullable Action2 _action) {
    // Must run on the UI thread, which assertEdt checks.
    Cleanup.assertEdt();
    conversationPane.update(_prompt, _mode, _provider, _filePaths, _callback, _statusListener, _action);
  }

  @NotNull
  PromptEditor getOutputView() {
    return outputView;
  }

  @NotNull
  DictationToggle getModelSettingsPane() {
    return modelSettingsPane;
  }

  public void setActionHandler(@NotNull Action _actionHandler) {
    ContextMenus.attach(actionBar, _actionHandler);
  }

  public void setModel(@Nullable AgentConfig _model, @NotNull Consumer<Preset> _modelChanged) {
    Cleanup.assertEdt();
    // Each call replaces the popup action, which captures this model and its callback.
    modelAction = _menu -> PromptMenus.addSteeringMenuItems(_menu, _model, _modelChanged, modelSettings);
    // The link is enabled only for a non-null, editable model, through the listener added in the
    // constructor.
    modelSettings.setEnabled(_model != null && _model.isEditable());
    modelLabel = AgentLabels.presetLabel(_model);
    // The tooltip is cleared when there is no model or the model has no preset.
    modelLink.setToolTipText(_model == null || _model.getPreset() == null ? null : AgentLabels.configSummary(_model));
    updateModelLabel();
  }

  public void updateModelPane(@Nullable AgentConfig _model, @NotNull List<AgentConfig> _configPresets, boolean _dialogOpen,
                              @NotNull Consumer<AgentConfig> _replaceModel,
                              @NotNull Consumer<String> _openSettingsFile,
                              @NotNull Consumer<AgentConfig> _saveModel,
                              @NotNull Runnable _modelConfigClosed) {
    modelSettingsPane.bindConversation(_model, _configPresets, _dialogOpen, _replaceModel, _openSettingsFile, _saveModel, _modelConfigClosed);
  }

  private void openModelSettings() {
    // Check.notNull fails if setModel has not yet stored the popup action.
    ContextMenus.showPopup(modelLink, Check.notNull(modelAction));
  }

  private void updateModelLabel() {
    // The GC measures text in the link's font and is disposed in finally even if fitting fails.
    final GC _gc = new GC(modelLink);

    try {
      final String _text = TextResolver.resolve(modelLabel, TextKind.label, root);
      // Shortens the resolved label to the link's current pixel width.
      final String _fitted = TextFitters.fitter.fit(_text, modelLink.getSize().x, _gc);
      // Escapes the fitted label so characters in it are not read as link markup.
      final String _markup = " <a>" + UiText.escape(_fitted) + "</a>";
      // Sets the text only when the markup actually changes.
      if (!modelLink.getText().equals(_markup)) {
        modelLink.setText(_markup);
      }
    } finally {
      _gc.dispose();
    }
  }
}
