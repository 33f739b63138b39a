/*
 * Builds the Codex integration settings form, fills it from the CodexAgentRunner, and in stop
 * validates the input and writes it back. createContent must run first, because it creates every
 * field and the button that attach, start and stop use. It ties the detail rows to the enable
 * checkbox and lays everything out in a grid. start queues a ShownTask on the RefreshQueue.
 * onAutoDetect and reportAutoDetectFailure take auto-detection outcomes and either fill the fields
 * or show a message. stop writes nothing to the settings until every check has passed.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CodexSettingsPanel implements SpeechInputHandler {
    @NotNull
    private final CodexAgentRunner codexSettings;
    @NotNull
    final ErrorReporter owner;
    @NotNull
    private final RefreshQueue taskQueue;

    private CheckBoxField enableCheckBox;
    private PathField pathField;
    private VariableTextField argumentsField;
    private CheckBoxField worktreeCheckBox;
    private ComboField sandboxModeCombo;
    private TextField workingDirectoryField;
    private VariableTextField cleanupArgumentsField;

    /**
     * Package-visible and checked by start, so start fails if createContent has not run.
     */
    Button autoConfigureButton;

    public CodexSettingsPanel(@NotNull CodexAgentRunner codexSettings, @NotNull Executor executor, @NotNull ErrorReporter owner) {
        this.codexSettings = codexSettings;
        this.owner = owner;
        this.taskQueue = new RefreshQueue(executor);
    }

    /**
     * Each field starts from the value currently stored in codexSettings, so reopening the form
     * shows the saved state.
     */
    @Override
    public void createContent(@NotNull Composite composite) {
        this.enableCheckBox = new CheckBoxField("Enable " + this.getProductName() + " integration (will be available in Graph popup menus)", composite);
        this.enableCheckBox.setSelected(this.codexSettings.isEnabled());
        this.pathField = PathField.create("Path", this.createExecutableChooser(), this.owner, composite);
        this.pathField.getTextField().setWidthHint(25);
        this.pathField.setPath(this.codexSettings.getExecutable());
        this.argumentsField = new VariableTextField("Arguments", "Variables", composite);
        this.argumentsField.getTextField().setWidthHint(25);
        this.argumentsField.setText(this.codexSettings.getArguments());
        // The lambda reads the field when the action runs; true offers the native-only
        // contextWindow variable, which cleanup arguments do not get.
        this.argumentsField.setVariableAction(actionSink -> registerVariableCompletions(actionSink, this.argumentsField, true));
        this.worktreeCheckBox = new CheckBoxField("Run " + this.getProductName() + " in a dedicated NorteRex worktree", composite);
        this.worktreeCheckBox.setSelected(this.codexSettings.isUseManagedWorktree());
        this.autoConfigureButton = ButtonFactory.create(new AutoConfigureAction(this, "Auto-Configure"), composite);
        this.sandboxModeCombo = new ComboField(null, composite);

        for (CodexSandboxMode mode : CodexSandboxMode.values()) {
            this.sandboxModeCombo.addItem(mode.getDescription(), mode);
        }

        this.sandboxModeCombo.select(this.codexSettings.getSandboxing());
        boolean disabled = CodexAgent.isSandboxingDisabled();
        // The note width is 600 scaled by the composite's display scale, so it wraps at the same
        // visual width on high-density screens.
        Control sandboxNote = InfoLabel.create("*Sandboxing is provided on a best-effort basis. For stronger isolation guarantees, run Codex in a dedicated container.* These options rely on the underlying sandboxing mechanisms provided by Codex. These mechanisms evolve rapidly, and their behavior, availability, and effectiveness may depend on your operating system, the installed Codex version, and other environment-specific factors. If you use these options, verify regularly that sandboxing continues to work as expected in your environment.", Cleanup.getTheme().getNoteFont(), 600 * ColorKeys.getScale(composite), composite, LinkActions.DEFAULT);
        this.workingDirectoryField = TextField.create("Working Directory", composite);
        this.workingDirectoryField.setWidthHint(25);
        this.workingDirectoryField.setText(this.codexSettings.getWorkingDirectory());
        this.cleanupArgumentsField = new VariableTextField("Cleanup Arguments", "Variables", composite);
        this.cleanupArgumentsField.getTextField().setWidthHint(25);
        this.cleanupArgumentsField.setText(this.codexSettings.getCleanupArguments());
        this.cleanupArgumentsField.setVariableAction(actionSink -> registerVariableCompletions(actionSink, this.cleanupArgumentsField, false));
        List<RowItem> rows = new ArrayList<>();
        rows.add(FieldRows.of(this.pathField));
        rows.add(FieldRows.of(this.argumentsField));
        rows.add(FieldRows.of(this.worktreeCheckBox));
        // With sandboxing disabled the combo is switched off and kept out of the rows tied to the
        // enable checkbox, so that binding cannot enable it again. It is still placed in the
        // sandboxing section below, visible but inert.
        if (disabled) {
            this.sandboxModeCombo.setEnabled(false);
        } else {
            rows.add(FieldRows.of(this.sandboxModeCombo));
        }

        rows.add(FieldRows.of(sandboxNote));
        rows.add(FieldRows.of(this.workingDirectoryField));
        rows.add(FieldRows.of(this.cleanupArgumentsField));
        FieldRows.bindEnablement(this.enableCheckBox, rows.toArray(new RowItem[0]));
        GridBuilder grid = GridBuilder.create(composite);
        grid.addIndentColumn();
        grid.addContentColumn();
        grid.addFillColumn();
        grid.addButtonColumn();
        grid.add(this.enableCheckBox.getControl(), grid.fillHorizontal(), 0, 2, 1);
        grid.add(this.autoConfigureButton, grid.alignEnd(), 3);
        grid.nextRow();
        grid.add(SectionBuilder.create(composite).add(this.pathField).add(this.argumentsField).gap().add(this.worktreeCheckBox.getControl()).build(), grid.fillHorizontal(), 1, 3, 1);
        grid.addGap();
        grid.addLabel("Sandboxing", grid.fillHorizontal(), 0, 4, 1, Cleanup.getTheme().getHeaderFont());
        grid.nextRow();
        grid.add(SectionBuilder.create(composite).add(sandboxNote).gap().add(this.sandboxModeCombo).build(), grid.fillHorizontal(), 1, 3, 1);
        grid.addGap();
        grid.addLabel("Custom containerized Codex (leave unchanged when using native Codex)", grid.fillHorizontal(), 0, 4, 1, Cleanup.getTheme().getHeaderFont());
        grid.nextRow();
        grid.add(SectionBuilder.create(composite).add(this.workingDirectoryField).add(this.cleanupArgumentsField).build(), grid.fillHorizontal(), 1, 3, 1);
    }

    @Override
    public void attach(@NotNull Mnemonics settings) {
        this.enableCheckBox.bindTo(settings);
        this.pathField.bindTo(settings);
        this.argumentsField.bindTo(settings);
        this.worktreeCheckBox.bindTo(settings);
        // The button is not a field wrapper, so it is registered directly rather than through
        // bindTo.
        settings.add(this.autoConfigureButton);
        this.sandboxModeCombo.bindTo(settings);
        this.workingDirectoryField.bindTo(settings);
        this.cleanupArgumentsField.bindTo(settings);
    }

    @Override
    public void stop() throws ConfigException {
        // A null checkbox means createContent never ran, so there is nothing to read or save.
        if (this.enableCheckBox == null) {
            return;
        }

        // When integration is turned off, only the enabled flag is written, and the stored path,
        // arguments and other values are kept as they were.
        if (!this.enableCheckBox.isSelected()) {
            this.codexSettings.setEnabled(false);
            return;
        }

        String pathText = this.pathField.getText();
        if (pathText == null) {
            throw new ConfigException(this.pathField.getTextField(), "sgAiCodexCliMissingPath", "Please specify the " + this.getProductName() + " executable or launcher path.", "Enable " + this.getProductName() + " integration only after configuring the local executable or launcher path.");
        }

        // A null from resolvePath is reported as an invalid path, separately from the null text
        // case above.
        Path executablePath = this.pathField.resolvePath(false);
        if (executablePath == null) {
            throw new ConfigException(this.pathField.getTextField(), "sgAiCodexCliInvalidPath", "Please specify a valid " + this.getProductName() + " executable or launcher.", "Use either an existing local executable or launcher path, or a command name resolved from PATH, such as 'powershell.exe'.");
        }

        // Only text that names a file is checked on disk; a bare command name such as 'codex' is
        // accepted without checking because it is looked up in PATH.
        if (isExplicitPath(pathText, executablePath) && !Files.isRegularFile(executablePath)) {
            throw new ConfigException(this.pathField.getTextField(), "sgAiCodexCliMissingBinary", "The specified " + this.getProductName() + " executable path does not exist.", "Use either an existing local executable or launcher path, or a command name resolved from PATH, such as 'powershell.exe'.");
        }

        String nativeArguments = this.argumentsField.getText();
        // Native arguments are required, while cleanup arguments below are checked only when
        // non-blank and may be saved empty.
        if (nativeArguments.isBlank()) {
            throw new ConfigException(this.argumentsField.getTextField(), "sgAiCodexMissingArguments", "Please specify the Codex arguments.", "Specify the arguments required by your native Codex executable or launcher. Auto-Detect can fill in the native Codex arguments.");
        }

        this.validateArguments(this.argumentsField, nativeArguments, true);
        String cleanupArguments = this.cleanupArgumentsField.getText();
        if (!cleanupArguments.isBlank()) {
            this.validateArguments(this.cleanupArgumentsField, cleanupArguments, false);
        }

        // Reached only after all checks pass, so a thrown ConfigException leaves codexSettings
        // wholly unchanged; the executable is stored as the resolved Path, not the typed text.
        this.codexSettings.setEnabled(true);
        this.codexSettings.setExecutable(executablePath);
        this.codexSettings.setArguments(nativeArguments);
        this.codexSettings.setWorkingDirectory(this.workingDirectoryField.getText());
        this.codexSettings.setCleanupArguments(cleanupArguments);
        this.codexSettings.setUseManagedWorktree(this.worktreeCheckBox.isSelected());
        // When sandboxing is disabled the combo's selection is ignored and the stored mode is left
        // as it was.
        if (!CodexAgent.isSandboxingDisabled()) {
            this.codexSettings.setSandboxing((CodexSandboxMode) this.sandboxModeCombo.getSelected());
        }

    }

    @Override
    public void start() {
        // Must run on the UI thread after createContent; the task is queued rather than run
        // inline.
        Cleanup.assertEdt();
        Check.notNull(this.autoConfigureButton);
        this.taskQueue.submit(new ShownTask(this));
    }

    /**
     * Checks the arguments in three steps: syntax, then Codex config rules, then the variables
     * used. Each failure is raised against the given field so the error points at it.
     */
    private void validateArguments(@NotNull VariableTextField field, @NotNull String arguments, boolean nativeArguments) throws ConfigException {
        List variables;
        try {
            // Yields the variable names referenced in the text; a parse failure surfaces the
            // parser message as the details.
            variables = JsonUtils.parseArguments(arguments);
        } catch (ParseException e) {
            throw new ConfigException(field.getTextField(), "sgAiCodexCliInvalidArguments", "Arguments definition is invalid.", e.getMessage());
        }

        try {
            // An IOException from this check is reported as forbidden sandboxing or approval
            // settings, while a ParseException shares the invalid-definition message above.
            CodexAgent.validateConfig(arguments);
        } catch (ParseException e) {
            throw new ConfigException(field.getTextField(), "sgAiCodexCliInvalidArguments", "Arguments definition is invalid.", e.getMessage());
        } catch (IOException e) {
            throw new ConfigException(field.getTextField(), "sgAiCodexCliSandboxingArguments", "Arguments must not contain Codex sandboxing or approval settings.", e.getMessage());
        }

        // LinkedHashSet keeps the order parseArguments returned, so the reported variable is the
        // first offending one in that order.
        LinkedHashSet<String> unsupported = new LinkedHashSet<>(variables);
        LinkedHashSet<String> supported = new LinkedHashSet<>(this.codexSettings.getKnownOptionKeys());
        // the context window is only available for the native arguments
        if (!nativeArguments) {
            supported.remove("contextWindow");
        }

        // For variables [model, foo, bar] with model supported, unsupported becomes [foo, bar] and
        // the error names foo.
        unsupported.removeAll(supported);
        if (!unsupported.isEmpty()) {
            String first = unsupported.getFirst();
            throw new ConfigException(field.getTextField(), "sgAiCodexCliUnsupportedVariable", "Arguments contain unsupported variable " + JsonUtils.quote(first) + ".", "Supported variables: " + getSupportedVariablesText(nativeArguments) + ".");
        }

    }

    private @NotNull FileChooser createExecutableChooser() {
        // Only Windows gets an extension filter; on other platforms the chooser has no filter.
        FileFilter filter = Platform.isWindows() ? new FileFilter("Executables (*.exe, *.bat, *.cmd)", "*.exe;*.bat;*.cmd") : null;
        FileChooser chooser = FileChooser.create(filter, null, "Select " + this.getProductName() + " Executable");
        if ((chooser) == null) {
            throw new IllegalStateException("@NotNull method must not return null");
        } else {
            return chooser;
        }
    }

    @NotNull String getProductName() {
        String displayName = CodexAgent.INSTANCE.displayName();
        if ((displayName) == null) {
            throw new IllegalStateException("@NotNull method must not return null");
        } else {
            return displayName;
        }
    }

    /**
     * Enables the integration, copies the detected path and arguments, and clears the two
     * containerized-Codex fields. It then picks write-restricted, no-network sandboxing when
     * sandboxing is available.
     */
    private void applyDetection(@NotNull CodexDetectionResult result) {
        this.enableCheckBox.setSelected(true);
        this.pathField.setPath(Check.notNull(result.getExecutablePath()));
        this.argumentsField.setText((String) Check.notNull((Object) result.getArguments()));
        this.workingDirectoryField.setText("");
        this.cleanupArgumentsField.setText("");
        if (!CodexAgent.isSandboxingDisabled()) {
            this.sandboxModeCombo.select(CodexSandboxMode.WRITE_RESTRICTED_NO_NETWORK);
        }

    }

    void onAutoDetect(@NotNull CodexDetectionResult result) {
        // With confirmation, accepting applies the detection and then shows the message, while
        // declining only shows the message.
        if (result.requiresConfirmation()) {
            CodexAutoDetectDialog.confirmAutonomousRun(this.owner, () -> {
                this.applyDetection(result);
                this.applyAutoDetectResult(result);
            }, () -> this.applyAutoDetectResult(result));
        } else {
            // Without confirmation the fields are left untouched and only the result's message, if
            // any, is shown.
            this.applyAutoDetectResult(result);
        }

    }

    private void applyAutoDetectResult(@NotNull CodexDetectionResult result) {
        // A result with no message shows nothing.
        if (result.getMessage() != null) {
            this.showDetectionMessage(result.getMessageKey(), (String) Check.notNull((Object) result.getMessage()), result.getDetails());
        }

    }

    void reportAutoDetectFailure(@NotNull IOException e) {
        ErrorDialogs.showError("sgAiCodexAutoDetectFailed", this.getProductName(), "Failed to auto-detect Codex integration.", e.getMessage(), false, this.owner);
    }

    private void showDetectionMessage(@Nullable String messageKey, @NotNull String message, @Nullable String details) {
        ErrorDialogs.showMessage(messageKey, this.getProductName(), message, details, false, this.owner);
    }

    // A directory part or a drive letter means a file path rather than a command looked up in PATH.
    private static boolean isExplicitPath(@NotNull String pathText, @NotNull Path path) {
        // 'codex' matches none of these, while '/usr/bin/codex' is absolute, 'bin/codex' has a
        // parent and 'C:codex' has a colon.
        return path.isAbsolute() || path.getParent() != null || pathText.indexOf(':') >= 0;
    }

    /**
     * The list and order here match getSupportedVariablesText, and contextWindow is offered only
     * for native arguments, as validateArguments allows; change the three together.
     */
    private static void registerVariableCompletions(@NotNull ActionSink actionSink, @NotNull VariableTextField field, boolean nativeArguments) {
        AgentSettingKeys.repositoryRootPath.addTo(actionSink, field);
        AgentSettingKeys.model.addTo(actionSink, field);
        AgentSettingKeys.reasoningEffort.addTo(actionSink, field);
        AgentSettingKeys.serviceTier.addTo(actionSink, field);
        if (nativeArguments) {
            AgentSettingKeys.contextWindow.addTo(actionSink, field);
        }

        AgentSettingKeys.sessionId.addTo(actionSink, field);
        AgentSettingKeys.environmentId.addTo(actionSink, field);
        AgentSettingKeys.agentConfigDir.addTo(actionSink, field);
        AgentSettingKeys.agentExecutionBranch.addTo(actionSink, field);
    }

    private static @NotNull String getSupportedVariablesText(boolean nativeArguments) {
        // Built by concatenation, so it is never null and the check below cannot fire.
        String text = AgentSettingKeys.repositoryRootPathKey + ", " + AgentSettingKeys.modelKey + ", " + AgentSettingKeys.reasoningEffortKey + ", " + AgentSettingKeys.serviceTierKey + (nativeArguments ? ", " + AgentSettingKeys.contextWindowKey : "") + ", " + AgentSettingKeys.sessionIdKey + ", " + AgentSettingKeys.environmentIdKey + ", " + AgentSettingKeys.agentConfigDirKey + ", " + AgentSettingKeys.agentExecutionBranchKey;
        if (text != null) {
            return text;
        } else {
            throw new IllegalStateException("@NotNull method must not return null");
        }
    }
}
