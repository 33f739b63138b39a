/*
 * Settings page for a Claude command-line integration. createContent builds the SWT fields and
 * fills them from the SandboxedAgentSession, and attach then binds them to a Mnemonics. stop
 * checks the entered values and writes them back to the session, raising ConfigException tied to
 * the offending field. start submits an auto-detect task through a RefreshQueue, and
 * applyDetectedConfig or reportDetectFailure show its outcome in dialogs parented on owner. The
 * widget fields stay null until createContent runs, so attach and start depend on it having run
 * first.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ClaudeCliIntegration implements SpeechInputHandler {

    @NotNull
    private final SandboxedAgentSession settings;
    @NotNull
    final ErrorReporter owner;
    @NotNull
    private final RefreshQueue taskRunner;

    /**
     * The widget fields are null until createContent runs; stop checks enableCheckBox for this and
     * returns without saving.
     */
    private CheckBoxField enableCheckBox;
    private CheckBoxField worktreeCheckBox;
    private ComboField sandboxModeCombo;
    /**
     * Package-visible; start asserts that it has been created before submitting detection.
     */
    Button autoConfigureButton;
    private PathField pathField;
    private VariableTextField newArgsField;
    private VariableTextField resumeArgsField;
    private VariableTextField cleanupArgsField;

    public ClaudeCliIntegration(@NotNull SandboxedAgentSession settings, @NotNull Executor executor, @NotNull ErrorReporter owner) {
        if (settings == null) throwNullArgument(0);
        if (executor == null) throwNullArgument(1);
        if (owner == null) throwNullArgument(2);
        this.settings = settings;
        this.owner = owner;
        taskRunner = new RefreshQueue(executor);
    }

    @Override
    public void createContent(@NotNull Composite parent) {
        if (parent == null) throwNullArgument(3);

        enableCheckBox = new CheckBoxField("Enable " + agentName() + " integration (will be available in Graph popup menus)", parent);
        enableCheckBox.setSelected(settings.isEnabled());

        pathField = PathField.create("Path", createExecutableChooser(), owner, parent);
        pathField.getTextField().setWidthHint(25);
        pathField.setPath(settings.getExecutable());

        newArgsField = new VariableTextField("New Arguments", "Variables", parent);
        newArgsField.getTextField().setWidthHint(25);
        newArgsField.setText(settings.getNewArguments());
        // Each Variables menu offers the same entries, via addVariableMenus, and inserts into the
        // field it belongs to.
        newArgsField.setVariableAction(sink -> addVariableMenus(sink, newArgsField));

        resumeArgsField = new VariableTextField("Resume Arguments", "Variables", parent);
        resumeArgsField.getTextField().setWidthHint(25);
        resumeArgsField.setText(settings.getResumeArguments());
        resumeArgsField.setVariableAction(sink -> addVariableMenus(sink, resumeArgsField));

        worktreeCheckBox = new CheckBoxField("Run " + agentName() + " in a dedicated NorteRex worktree", parent);
        worktreeCheckBox.setSelected(settings.isUseManagedWorktree());

        // The button's action calls start(), which launches auto-detection.
        autoConfigureButton = ButtonFactory.create(new AutoConfigureAction(this, "Auto-Configure"), parent);

        sandboxModeCombo = new ComboField(null, parent);
        // Each SandboxMode is listed with its description as the label and the enum itself as the
        // value, so stop can cast getSelected() back to SandboxMode.
        for (SandboxMode mode : SandboxMode.values()) {
            sandboxModeCombo.addItem(mode.getDescription(), mode);
        }
        sandboxModeCombo.select(settings.getSandboxMode());

        // Read once here to decide whether the sandbox combo takes part in enablement; stop and
        // applyConfig query it again themselves.
        boolean usesNativeClaude = ClaudeAgent.usesNativeClaude();

        Control sandboxHint = InfoLabel.create("*Sandboxing is provided on a best-effort basis. For stronger isolation guarantees, run Claude in a dedicated container.* " +
            "These options rely on the underlying sandboxing mechanisms provided by Claude Code. " +
            "These mechanisms evolve rapidly, and their behavior, availability, and effectiveness may depend on your operating system, the installed Claude Code version, and other environment-specific factors. " +
            "If you use these options, verify regularly that sandboxing continues to work as expected in your environment.",
            Cleanup.getTheme().getFont(), 600 * ColorKeys.getScale(parent), parent, LinkActions.DEFAULT);

        cleanupArgsField = new VariableTextField("Cleanup Arguments", "Variables", parent);
        cleanupArgsField.getTextField().setWidthHint(25);
        cleanupArgsField.setText(settings.getCleanupArguments());
        cleanupArgsField.setVariableAction(sink -> addVariableMenus(sink, cleanupArgsField));

        // These rows follow enableCheckBox. Unticking it disables them all, and the button is not
        // among them.
        List<RowItem> items = new ArrayList<>();
        items.add(FieldRows.of(pathField));
        items.add(FieldRows.of(newArgsField));
        items.add(FieldRows.of(resumeArgsField));
        items.add(FieldRows.of(worktreeCheckBox));

        if (usesNativeClaude) {
            // With native Claude the combo is disabled and kept out of the bound rows, so ticking
            // enableCheckBox cannot re-enable it.
            sandboxModeCombo.setEnabled(false);
        } else {
            items.add(FieldRows.of(sandboxModeCombo));
        }

        items.add(FieldRows.of(sandboxHint));
        items.add(FieldRows.of(cleanupArgsField));
        FieldRows.bindEnablement(enableCheckBox, items.toArray(new RowItem[0]));

        // Four columns: indent, content, fill and button. The enable checkbox shares the first row
        // with the right-aligned button, the grouped sections start one column in, and the section
        // headers span all four columns.
        GridBuilder grid = GridBuilder.create(parent);
        grid.addIndentColumn();
        grid.addContentColumn();
        grid.addFillColumn();
        grid.addButtonColumn();
        grid.add(enableCheckBox.getControl(), grid.fillHorizontal(), 0, 2, 1);
        grid.add(autoConfigureButton, grid.alignEnd(), 3);
        grid.nextRow();
        grid.add(SectionBuilder.create(parent)
            .add(pathField)
            .add(newArgsField)
            .add(resumeArgsField).gap()
            .add(worktreeCheckBox.getControl())
            .build(), grid.fillHorizontal(), 1, 3, 1);
        grid.addGap();
        grid.addLabel("Sandboxing", grid.fillHorizontal(), 0, 4, 1, Cleanup.getTheme().getHeaderFont());
        grid.nextRow();
        grid.add(SectionBuilder.create(parent)
            .add(sandboxHint).gap()
            .add(sandboxModeCombo)
            .build(), grid.fillHorizontal(), 1, 3, 1);
        grid.addGap();
        grid.addLabel("Custom containerized Claude (leave unchanged when using native Claude)", grid.fillHorizontal(), 0, 4, 1, Cleanup.getTheme().getHeaderFont());
        grid.nextRow();
        grid.add(HorizontalBuilder.create(parent).add(cleanupArgsField).build(), grid.fillHorizontal(), 1, 3, 1);
    }

    @Override
    public void attach(@NotNull Mnemonics settings) {
        if (settings == null) throwNullArgument(4);
        enableCheckBox.bindTo(settings);
        pathField.bindTo(settings);
        newArgsField.bindTo(settings);
        resumeArgsField.bindTo(settings);
        worktreeCheckBox.bindTo(settings);
        settings.add(autoConfigureButton);
        sandboxModeCombo.bindTo(settings);
        cleanupArgsField.bindTo(settings);
    }

    @Override
    public void stop() throws ConfigException {
        if (enableCheckBox == null) {
            return;
        }

        if (!enableCheckBox.isSelected()) {
            // A disabled integration only clears the flag; path, arguments and modes keep their
            // stored values.
            settings.setEnabled(false);
            return;
        }

        String pathText = pathField.getText();
        if (pathText == null) {
            throw new ConfigException(
                pathField.getTextField(),
                "sgAiClaudeCliMissingPath",
                "Please specify the " + agentName() + " executable or launcher path.",
                "Enable " + agentName() + " integration only after configuring the local executable or launcher path."
            );
        }
        // A null result means the entered text could not be turned into a path, which is reported
        // separately from text that is missing.
        Path path = pathField.resolvePath(false);
        if (path == null) {
            throw new ConfigException(
                pathField.getTextField(),
                "sgAiClaudeCliInvalidPath",
                "Please specify a valid " + agentName() + " executable or launcher.",
                "Use either an existing local executable or launcher path, or a command name resolved from PATH, such as 'powershell.exe'."
            );
        }
        // Only text that names a location is checked on disk, so a bare command is accepted as is
        // and left to be resolved from PATH.
        if (looksLikePath(pathText, path) && !Files.isRegularFile(path)) {
            throw new ConfigException(
                pathField.getTextField(),
                "sgAiClaudeCliMissingBinary",
                "The specified " + agentName() + " executable path does not exist.",
                "Use either an existing local executable or launcher path, or a command name resolved from PATH, such as 'powershell.exe'."
            );
        }

        String newArgs = newArgsField.getText();
        // Arguments for new runs are mandatory; a value of only whitespace counts as missing.
        if (newArgs.isBlank()) {
            throw new ConfigException(
                newArgsField.getTextField(),
                "sgAiClaudeCliMissingNewArguments",
                "Please specify the " + agentName() + " command arguments for new runs.",
                "NorteRex sends the rendered prompt to " + agentName() + " on standard input. Use placeholders such as " +
                    AgentSettingKeys.repositoryRootPathKey + ", " + AgentSettingKeys.modelKey + ", or " + AgentSettingKeys.reasoningEffortKey +
                    " for the " + agentLabel().toLowerCase(Locale.ROOT) + " as needed."
            );
        }
        validateArguments(newArgsField, newArgs);

        String resumeArgs = resumeArgsField.getText();
        // Resumed runs need their own arguments as well, checked the same way as for new runs.
        if (resumeArgs.isBlank()) {
            throw new ConfigException(
                resumeArgsField.getTextField(),
                "sgAiClaudeCliMissingResumeArguments",
                "Please specify the " + agentName() + " command arguments for resumed runs.",
                "Use " + AgentSettingKeys.sessionIdKey + " for the native " + agentName() + " session, " + AgentSettingKeys.environmentIdKey +
                    " for a stable environment, and " + AgentSettingKeys.agentConfigDirKey + " when your launcher requires an explicit Agent config directory."
            );
        }
        validateArguments(resumeArgsField, resumeArgs);

        String cleanupArgs = cleanupArgsField.getText();
        // Cleanup arguments are optional, so a blank value skips validation and is still saved as
        // is below.
        if (!cleanupArgs.isBlank()) {
            validateArguments(cleanupArgsField, cleanupArgs);
        }

        settings.setEnabled(true);
        settings.setExecutable(path);
        settings.setNewArguments(newArgs);
        settings.setResumeArguments(resumeArgs);
        settings.setCleanupArguments(cleanupArgs);
        settings.setUseManagedWorktree(worktreeCheckBox.isSelected());
        // With native Claude the disabled combo is not read, and the stored sandbox mode stays as
        // it was.
        if (!ClaudeAgent.usesNativeClaude()) {
            settings.setSandboxMode((SandboxMode) sandboxModeCombo.getSelected());
        }
    }

    @Override
    public void start() {
        // Must be called on the UI thread, after createContent has created the button.
        Cleanup.assertEdt();
        Check.notNull(autoConfigureButton);
        taskRunner.submit(new StartDetectTask(this));
    }

    /**
     * Three checks in order: the variable syntax must parse, the sandbox argument check must pass,
     * and every variable must be a known option key. Each failure raises ConfigException on the
     * given field.
     */
    private void validateArguments(@NotNull VariableTextField field, @NotNull String arguments) throws ConfigException {
        if (field == null) throwNullArgument(5);
        if (arguments == null) throwNullArgument(6);
        List<String> variables;
        try {
            variables = JsonUtils.parseVariables(arguments);
        } catch (ParseException e) {
            throw new ConfigException(
                field.getTextField(),
                "sgAiClaudeCliInvalidArguments",
                "Arguments definition is invalid.",
                e.getMessage()
            );
        }

        try {
            ClaudeAgent.validateSandboxArguments(arguments);
        } catch (ParseException e) {
            throw new ConfigException(
                field.getTextField(),
                "sgAiClaudeCliInvalidArguments",
                "Arguments definition is invalid.",
                e.getMessage()
            );
        } catch (IOException e) {
            throw new ConfigException(
                field.getTextField(),
                "sgAiClaudeCliSandboxingArguments",
                "Arguments must not contain Claude sandboxing or permission settings.",
                e.getMessage()
            );
        }

        // The LinkedHashSet keeps the parsed order and drops duplicates. If the arguments use
        // variables A, B and C and only A is known, B, the first unknown one, is named in the
        // message.
        LinkedHashSet<String> unsupported = new LinkedHashSet<>(variables);
        unsupported.removeAll(settings.getKnownOptionKeys());
        if (!unsupported.isEmpty()) {
            String first = unsupported.getFirst();
            throw new ConfigException(
                field.getTextField(),
                "sgAiClaudeCliUnsupportedVariable",
                "Arguments contain unsupported variable " + JsonUtils.quote(first) + ".",
                "Supported variables: " +
                    AgentSettingKeys.repositoryRootPathKey + ", " +
                    AgentSettingKeys.modelKey + ", " +
                    AgentSettingKeys.reasoningEffortKey + ", " +
                    AgentSettingKeys.sessionIdKey + ", " +
                    AgentSettingKeys.environmentIdKey + ", " +
                    AgentSettingKeys.agentConfigDirKey + ", " +
                    AgentSettingKeys.agentExecutionBranchKey + "."
            );
        }
    }

    @NotNull
    private FileChooser createExecutableChooser() {
        // The executable filter is applied only on Windows; other platforms pass null.
        FileFilter filter = Platform.isWindows() ? new FileFilter("Executables (*.exe, *.bat, *.cmd)", "*.exe;*.bat;*.cmd") : null;
        FileChooser chooser = FileChooser.create(filter, null, "Select " + agentName() + " Executable");
        // Code 7 marks a null return and raises IllegalStateException.
        if (chooser == null) throwNullArgument(7);
        return chooser;
    }

    @NotNull
    final String agentName() {
        String name = ClaudeAgent.agent.name();
        if (name == null) throwNullArgument(8);
        return name;
    }

    @NotNull
    private String agentLabel() {
        String label = ClaudeAgent.agent.label();
        if (label == null) throwNullArgument(9);
        return label;
    }

    private void applyConfig(@NotNull DetectResult result) {
        if (result == null) throwNullArgument(10);
        // Ticks the enable checkbox and overwrites the path and all three argument fields. The
        // worktree checkbox is left alone. Nothing is saved until stop runs.
        enableCheckBox.setSelected(true);
        pathField.setPath(Check.notNull(result.getPath()));
        newArgsField.setText((String) Check.notNull((Object) result.getNewArguments()));
        resumeArgsField.setText((String) Check.notNull((Object) result.getResumeArguments()));
        cleanupArgsField.setText((String) Check.notNull((Object) result.getCleanupArguments()));
        // As in stop, the sandbox mode is left untouched while native Claude is in use.
        if (!ClaudeAgent.usesNativeClaude()) {
            sandboxModeCombo.select(result.getSandboxMode());
        }
    }

    final void applyDetectedConfig(@NotNull DetectResult result) {
        if (result == null) throwNullArgument(11);
        // When confirmation is required, the fields change only if the user confirms; cancelling
        // still shows the result message. Without confirmation only the message is shown and the
        // fields keep their values.
        if (result.requiresConfirmation()) {
            AutoDetectDialogs.runWithConfirmation(
                Check.notNull(result.getSandboxType()),
                owner,
                () -> {
                    applyConfig(result);
                    showDetectResult(result);
                },
                () -> showDetectResult(result)
            );
        } else {
            showDetectResult(result);
        }
    }

    private void showDetectResult(@NotNull DetectResult result) {
        if (result == null) throwNullArgument(12);
        // A result without a message shows nothing.
        if (result.getMessage() != null) {
            showDetectMessage(result.getKey(), (String) Check.notNull((Object) result.getMessage()), result.getDetail());
        }
    }

    void reportDetectFailure(@NotNull IOException e) {
        if (e == null) throwNullArgument(13);
        ErrorDialogs.showError(
            "sgAiClaudeAutoDetectFailed",
            agentName(),
            "Failed to auto-detect Claude integration.",
            e.getMessage(),
            false,
            owner
        );
    }

    private void showDetectMessage(@Nullable String key, @NotNull String message, @Nullable String detail) {
        if (message == null) throwNullArgument(14);
        ErrorDialogs.showMessage(key, agentName(), message, detail, false, owner);
    }

    /**
     * Adds seven variable entries. The reasoning-effort entry is built fresh with the agent label
     * rather than taken from a shared constant.
     */
    private void addVariableMenus(@NotNull ActionSink sink, @NotNull VariableTextField field) {
        if (sink == null) throwNullArgument(15);
        if (field == null) throwNullArgument(16);
        AgentSettingKeys.repositoryRootPath.addTo(sink, field);
        AgentSettingKeys.model.addTo(sink, field);
        new PropertyDefinition("reasoningEffort", agentLabel()).addTo(sink, field);
        AgentSettingKeys.sessionId.addTo(sink, field);
        AgentSettingKeys.environmentId.addTo(sink, field);
        AgentSettingKeys.agentConfigDir.addTo(sink, field);
        AgentSettingKeys.agentExecutionBranch.addTo(sink, field);
    }

    // A bare command name is resolved from PATH; only explicit paths are checked for existence.
    private static boolean looksLikePath(@NotNull String pathText, @NotNull Path path) {
        if (pathText == null) throwNullArgument(17);
        if (path == null) throwNullArgument(18);
        // For example, "claude" has no parent and no colon, so it gives false; "bin/claude" has
        // parent bin, and "C:claude" contains a colon, so both give true.
        return path.isAbsolute() || path.getParent() != null || pathText.indexOf(':') >= 0;
    }

    private static void throwNullArgument(int n) {
        // Codes 7, 8 and 9 are return-value checks and raise IllegalStateException without a
        // format argument. Other codes give the parameter position: "1" for 1, 6, 14, 16 and 18,
        // "2" for 2, and "0" otherwise. For example, 6 gives "Argument 1 for @NotNull parameter
        // must not be null", because arguments is the second parameter of validateArguments.
        Object[] objArr = new Object[switch (n) {
            case 7, 8, 9 -> 0;
            default -> 1;
        }];
        switch (n) {
        case 1:
        case 6:
        case 14:
        case 16:
        case 18:
            objArr[0] = "1";
            break;
        case 2:
            objArr[0] = "2";
            break;
        case 7:
        case 8:
        case 9:
            break;
        default:
            objArr[0] = "0";
            break;
        }

        String str = String.format(switch (n) {
            case 7, 8, 9 -> "@NotNull method must not return null";
            default -> "Argument %s for @NotNull parameter must not be null";
        }, objArr);
        switch (n) {
        case 7:
        case 8:
        case 9:
            throw new IllegalStateException(str);
        default:
            throw new IllegalArgumentException(str);
        }
    }
}
