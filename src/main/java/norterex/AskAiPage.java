/*
 * Builds and runs "Ask AI" requests against commits: a dialog collects the prompt, model, target
 * and diff options, and static helpers execute the request off the UI thread. askAi checks its
 * preconditions and queues an AskAiTask. The dialog loads a stored or default request, validates
 * its editors through checkEditor, and on OK either rejects old variable syntax, asks whether to
 * send without the diff variable, or submits. submit picks a target, then either confirms
 * overwriting existing notes or shows a DiffTask before startRequest records lastRequest and
 * lastTarget. runAnnotation shows one answer in a result dialog, while runAnnotations creates one
 * notes workflow per commit and hands the prepared calls to a NotesAnnotationRunner.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.SequencedMap;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The page registers itself as the checker for its own editors, and it exposes the chosen request
 * and target through lastRequest and lastTarget once startRequest has run.
 */
class AskAiPage extends AbstractDialog implements EditorChecker {
    static final Logger LOG = LoggerFactory.getLogger("norterex.ai.commitAnnotator");
    /**
     * Package-visible because the default prompt, the OK check, the initial text selection and the
     * result warning all test for this placeholder.
     */
    static final String DIFF_VARIABLE = PromptVariables.variable("gitDiff");

    private static final String COMMIT_MESSAGE_VARIABLE = PromptVariables.variable("commitMessage");
    private static final String BRANCH_VARIABLE = PromptVariables.variable("branch");

    private final @NotNull AiConfigEntry settings;
    private final @NotNull AiSettings promptStore;
    /**
     * Read lazily by the commit-id completion installed on the prompt text.
     */
    private final @NotNull Set selectedCommits;
    /**
     * The constructor requires that either this is set alone, or at least one of annotator and llm
     * is set, but never both kinds.
     */
    private final @Nullable SingleCommitTarget existingNote;
    private final @Nullable CommitRangeDiff annotator;
    private final @Nullable CommitNotesTarget llm;
    /**
     * Commits that already carry an Ask AI note; confirmOverwrite intersects them with the chosen
     * target's commits.
     */
    private final @NotNull Set<CommitId> existingNoteCommits;
    /**
     * Stored prompts, read once in the constructor; the first one is preloaded, and a prompt equal
     * to a stored one skips the missing-diff confirmation.
     */
    private final @NotNull List<AskRequest> prompts;

    LinkPreview promptField;
    private LabelBase<AiProvider> modelField;
    private CheckBoxField runInBackground;
    private IntegerField diffSizeLimit;
    private IntegerField diffContextLines;
    private IntegerField timeoutSeconds;
    private CheckBoxField writeDebugLog;

    /**
     * lastRequest and lastTarget are assigned only in startRequest, just before the base OK
     * handling runs.
     */
    AskRequest lastRequest;
    private ExpandableSection moreOptions;
    /**
     * Non-null only when both annotator and llm exist, so the user must choose between them.
     */
    private @Nullable RadioGroup askFor;
    AskTarget lastTarget;
    /**
     * Background choice of the last loaded request, restored whenever the target no longer forces
     * background mode.
     */
    private boolean lastBackground;

    public static void addAskAiAction(@NotNull WorkflowManager workflowRegistrar, @NotNull GitContext vcsOps, @NotNull ErrorReporter errorHandler) {
        // The registered command carries the Git context and error reporter that it later uses.
        workflowRegistrar.registerHandler(new AskAiCommand(vcsOps, errorHandler));
    }

    public static void askAi(@NotNull ConversationRef conversation,
                             @NotNull List selection,
                             @Nullable List compareTarget,
                             @NotNull AiConfigEntry settings,
                             @NotNull AiSettings promptStore,
                             @NotNull ExecutionContext executionContext,
                             @NotNull RepoRefresher notesWriter,
                             @NotNull EditorListener executor,
                             @NotNull TaskSink taskRunner,
                             @NotNull GitContext vcsOps,
                             @NotNull ErrorReporter errorHandler) {
        // Callers must pass at least one commit, and a compare target only with exactly one
        // commit.
        Check.isTrue(!selection.isEmpty());
        Check.isTrue(selection.size() == 1 || compareTarget == null);

        // Without providers nothing is queued; the dialog's default request takes the first
        // provider, so an empty list must not reach it.
        if (settings.getProviders().isEmpty()) {
            ErrorDialogs.showWarning("sgAiAskNoLlmsConfigured", "Ask AI", "No LLMs configured.",
                    "Your NorteRex AI configuration is missing 'llm'-entries.", false, errorHandler);
            return;
        }

        // The argument order places selection in AskAiTask's compareTarget parameter, which is
        // stored in its commits field, while compareTarget is stored in its annotations field.
        taskRunner.add(
            new AskAiTask(
                DisplayHelper.format("Ask AI"),
                executor,
                conversation,
                selection,
                compareTarget,
                settings,
                promptStore,
                vcsOps,
                executionContext,
                notesWriter
            )::run
        );
    }

    AskAiPage(@NotNull AiConfigEntry settings,
              @NotNull AiSettings promptStore,
              @NotNull Set selectedCommits,
              @Nullable SingleCommitTarget existingNote,
              @Nullable CommitRangeDiff annotator,
              @Nullable CommitNotesTarget llm,
              @NotNull Set<CommitId> existingNoteCommits,
              @NotNull GitContext vcsOps,
              @NotNull ErrorReporter errorHandler) {
        super(
            268437616,
            "sgAiAsk",
            "Ask AI on commit",
            "Ask the AI by providing a prompt.",
            errorHandler
        );

        // XOR example: existingNote set with annotator and llm null passes; existingNote null with
        // only llm set passes; all three null fails.
        Check.isTrue((existingNote != null) ^ ((annotator != null) || (llm != null)));

        this.settings = settings;
        this.promptStore = promptStore;
        this.selectedCommits = selectedCommits;
        this.existingNote = existingNote;
        this.annotator = annotator;
        this.llm = llm;
        this.existingNoteCommits = existingNoteCommits;
        // Loaded once here, so prompts stored while the dialog is open do not appear in its menu.
        this.prompts = promptStore.getAskConfigurations(settings);

        setTitle("Ask AI");
        // The OK button is relabelled after persistence is set up, so the label is "Ask" rather
        // than the default text.
        initPersistence("aiAsk", 600, vcsOps);
        getOkButton().setText("Ask");
    }

    @Override
    protected @NotNull Control createControl(@NotNull Composite parent) {
        final Composite panel = WidgetSetup.createComposite(parent);

        //---- promptField ----
        promptField = new LinkPreview("Prompt", true,
                300, 75,
                true, panel);

        // The supplier is evaluated when completion runs, not at install time.
        new CommitIdCompletion(true, () -> selectedCommits).install(promptField.getTextControl());

        //---- templates ----
        var templates = new MenuButton("Prompts");

        List<Action2> list_actions = new ArrayList<>();

        AskRequest first = null;
        // Each stored prompt becomes a menu action that loads the whole request; its escaped
        // prompt text serves as the menu title.
        if (prompts.size() >= 1) {
            for (AskRequest prompt : prompts) {
                var title = prompt.getPrompt();
                list_actions.add(new ApplyPromptAction(this, MenuLabels.escape(title), prompt));
                if (first == null) {
                    first = prompt;
                }
            }

            // separator between the stored prompts and the variables
            list_actions.add(null);
        }

        // Variable entries insert the placeholder text into the prompt and come after the
        // separator.
        for (var variable : List.of(
                DIFF_VARIABLE,
                COMMIT_MESSAGE_VARIABLE,
                BRANCH_VARIABLE
        )) {
            list_actions.add(new InsertTextAction(this, variable, variable));
        }

        // The builder runs on every menu build and turns the null entry added after the stored
        // prompts into a separator; with no stored prompts the menu holds only the three
        // variables.
        templates.setMenuBuilder(jj -> {
            for (var d : list_actions) {
                if (d == null) {
                    jj.addSeparator();
                } else {
                    jj.add(d);
                }
            }
        });

        //---- modelField ----
        modelField = new LabelProvider(this, "Model", panel);

        //---- runInBackground ----
        HintText runInBackgroundComment = new HintText(true);

        runInBackground = new CheckBoxField("Run in background", runInBackgroundComment, panel);

        // The hint is filled in after the checkbox is created with it.
        runInBackgroundComment.setText("Results will be stored in norterex/ai/ask Git Notes.");

        //---- moreOptionsPanel ----
        Composite moreOptionsPanel = WidgetSetup.createComposite(panel);

        //---- diffSizeLimit ----
        diffSizeLimit = new IntegerField("Diff Size Limit", moreOptionsPanel, 0, Integer.MAX_VALUE);
        //---- diffSizeLimitUnitLabel ----
        Label diffSizeLimitUnitLabel = WidgetSetup.createLabel("bytes", moreOptionsPanel);

        //---- diffContextLines ----
        diffContextLines = new IntegerField("Diff Context Lines",
                moreOptionsPanel, 0, Integer.MAX_VALUE);

        //---- timeoutSeconds ----
        timeoutSeconds = new IntegerField("Timeout (seconds)",
                moreOptionsPanel, 1, Integer.MAX_VALUE);

        //---- writeDebugLog ----
        writeDebugLog = new CheckBoxField("Write debug log", moreOptionsPanel);

        //---- initialize properties ----
        diffSizeLimit.setValue(settings.getDiffSizeLimit());
        // Provisional values from settings; loadRequest below overwrites every one of these
        // fields.
        diffContextLines.setValue(settings.getDiffContextLines());
        timeoutSeconds.setValue(settings.getTimeoutSeconds());
        writeDebugLog.setSelected(false);

        //---- checkers ----
        EditorCheckRegistry checkers = getCheckRegistry();
        // checkEditor tells editors apart by identity, so it must compare against exactly these
        // registered objects.
        checkers.registerCheckingEditor(promptField, this);
        checkers.registerCheckingEditor(diffSizeLimit.getEditor(), this);
        checkers.registerCheckingEditor(diffContextLines.getEditor(), this);
        checkers.registerCheckingEditor(timeoutSeconds.getEditor(), this);

        List<AiProvider> actionList = settings.getProviders();
        modelField.setItems(actionList);

        // With both targets available, changing the radio selection re-applies the background
        // rule, because an llm target forces background mode.
        if (annotator != null && llm != null) {
            //---- askPanel ----
            askFor = new RadioGroup("Ask for", panel);
            askFor.addOption(annotator);
            askFor.addOption(llm);
            askFor.addSelectionListener(qc -> updateRunInBackground());
        } else {
            askFor = null;
        }

        //---- more - panel ----
        moreOptions = new ExpandableSection("More options", panel, this);
        moreOptions.setContent(moreOptionsPanel);

        // The first stored prompt wins; otherwise the default prompt ends with the diff variable
        // and uses the first provider, relying on askAi having rejected an empty provider list.
        if (first != null) {
            loadRequest(first);
        } else {
            // Read before any request is loaded, so this is the checkbox's initial state.
            var background = runInBackground.isSelected();
            boolean llmSelected = isLlmSelected();

            loadRequest(new AskRequest(
                    "Write your question here" + "\n\n" + DIFF_VARIABLE,
                    settings.getProviders().getFirst(), // model
                    background,
                    llmSelected,
                    settings.getDiffSizeLimit(),
                    settings.getDiffContextLines(),
                    settings.getTimeoutSeconds(),
                    false // writeDebugLog
            ));
        }

        updateRunInBackground();

        /////////////////////////////////// Layout

        //---- moreOptionsPanel ----
        {
            // Six columns: indent, editor, gap, unit label, gap and a filling column that takes
            // the spare width.
            var sl = GridBuilder.create(moreOptionsPanel);

            sl.addIndentColumn();
            sl.addColumn();

            sl.addGapColumn();

            sl.addColumn();
            sl.addGapColumn();
            sl.addFillColumn();

            sl.addEditor(diffSizeLimit.getEditor(), sl.row(), 1);
            // The unit label shares the size-limit row, in the column after the editor.
            sl.add(diffSizeLimitUnitLabel, sl.previousRow(), sl.nextColumn(), Alignment.CENTER, Alignment.BEGIN);
            sl.nextRow();

            sl.addEditor(diffContextLines.getEditor(), sl.row(), 1);
            sl.nextRow();

            sl.addEditor(timeoutSeconds.getEditor(), sl.row(), 1);
            sl.nextRow();

            // The debug checkbox starts at column 1 and spans three columns.
            sl.add(writeDebugLog.getControl(), sl.row(), 1, 1, 3);
        }

        // Caption row: the prompt caption followed by the Prompts menu button.
        var bt = HorizontalBuilder.create(panel);
        bt.add(promptField.getCaptionControl());
        bt.largeGap();
        bt.add(templates.createControl(panel));

        //---- panel ----
        {
            // Three columns: a fixed one, a gap, and a growing one that takes the spare width.
            var sl = GridBuilder.create(panel);

            sl.addColumn();
            sl.addGapColumn();

            sl.addGrowColumn();

            sl.add(bt.build(), sl.row(), 0, 1, 3);
            sl.nextRow();

            // The prompt preview sits in the growing row, so it gets the extra height when the
            // dialog is resized.
            sl.add(promptField.getPreviewControl(), sl.growingRow(), 0, 1, 3);
            sl.nextRow();

            sl.addEditor(modelField.getControl(), sl.row(), 0);
            if (askFor != null) {
                sl.nextRow();
                sl.add(askFor, sl.row(), 0);
            }

            sl.nextRow();

            // The background checkbox sits in the growing column, level with the editors above it.
            sl.add(runInBackground.getControl(), sl.row(), 2, 1, 1);

            sl.addGap();

            // The section header and the options panel each span all three columns.
            sl.add(moreOptions.getControl(), sl.row(), 0, 1, 3);
            sl.nextRow();

            sl.add(moreOptionsPanel, sl.row(), 0, 1, 3);
        }

        return panel;
    }

    @Override
    public void checkEditor(@NotNull CheckedEditor check) throws ValidationException {
        // A null from getNonEmptyValue means the prompt holds no usable text, which blocks OK.
        if (check == promptField) {
            var toc = promptField.getNonEmptyValue();
            if (toc == null) {
                throw new ValidationException("Please enter a prompt.");
            }
        } else if (check == diffSizeLimit.getEditor()) {
            // Field-level ConfigExceptions are rewrapped so the dialog's checker can report their
            // message.
            try {
                diffSizeLimit.validate();
            } catch (ConfigException xz) {
                throw new ValidationException(xz.getMessage());
            }
        } else if (check == diffContextLines.getEditor()) {
            try {
                diffContextLines.validate();
            } catch (ConfigException xz) {
                throw new ValidationException(xz.getMessage());
            }
        } else if (check == timeoutSeconds.getEditor()) {
            try {
                timeoutSeconds.validate();
            } catch (ConfigException xz) {
                throw new ValidationException(xz.getMessage());
            }
        }
    }

    @Override
    protected void onOk() {
        String prompt = promptField.getValue();
        AiProvider llm = modelField.getSelection();
        int sizeLimit = diffSizeLimit.getValue();
        int contextLines = diffContextLines.getValue();
        int timeoutSeconds = this.timeoutSeconds.getValue();
        boolean writeDebugLog = this.writeDebugLog.isSelected();
        // Background is forced on whenever the notes target is in use, even if the checkbox was
        // cleared.
        boolean background = runInBackground.isSelected() || usesLlm();
        boolean llmSelected = isLlmSelected();

        // Line endings are unified before storing, e.g. "a\r\nb\rc" becomes "a\nb\nc"; the checks
        // below still test the raw text.
        String normalizedPrompt = prompt.replace("\r\n", "\n").replace("\r", "\n");

        AskRequest request = new AskRequest(
                normalizedPrompt,
                llm,
                background,
                llmSelected,
                sizeLimit,
                contextLines,
                timeoutSeconds,
                writeDebugLog
        );

        // Old ${...} placeholders stop the request here: only a warning is shown and nothing is
        // submitted.
        if (prompt.contains(PromptVariables.legacyVariable("gitDiff")) ||
                prompt.contains(PromptVariables.legacyVariable("commitMessage"))) {
            ErrorDialogs.showWarning("sgAiAskOldVariableStyle", "Ask AI",
                    "Old variable syntax is not supported.",
                    "Please switch from the old ${ ... } syntax to the new {{ ... }} syntax.",
                    false, getErrorReporter());
        } else if (prompt.contains(DIFF_VARIABLE) || (prompts.stream().anyMatch(p -> Objects.equals(p.getPrompt(), prompt)))) {
            submit(request);
        } else {
            new ConfirmDialog("sgAiAskNoDiffParameter",
                    "Ask AI",
                    "Send prompt without " + DIFF_VARIABLE + "?",
                    "Your prompt does not contain " + DIFF_VARIABLE +
                            ", so the " + "commit diff" + " will not be included." +
                            " This is usually not what you want." +
                            " Do you want to send the prompt anyway?",
                    "Send", true, getErrorReporter())
                    .show(new SendWithoutDiffCallback(this, request));
        }
    }

    /**
     * True only when the radio group exists and the llm target is chosen.
     */
    private boolean isLlmSelected() {
        return askFor != null && askFor.getSelection() == llm;
    }

    /**
     * The local named llm is true when the notes target is not in use. Example: a loaded request
     * had background false; choosing llm checks and disables the box, and switching back enables
     * and clears it.
     */
    private void updateRunInBackground() {
        var llm = !usesLlm();
        runInBackground.setEnabled(llm);
        runInBackground.setSelected(!llm || lastBackground);
    }

    /**
     * Without a radio group, the answer depends only on whether an llm target was supplied; in the
     * existing-note case it is false.
     */
    private boolean usesLlm() {
        if (askFor != null) {
            return askFor.getSelection() instanceof CommitNotesTarget;
        }
        return llm != null;
    }

    void loadRequest(@NotNull AskRequest request) {
        promptField.setText(request.getPrompt());

        var prompt = promptField.getValue();
        // The last occurrence is used, so the selection covers the text before the final diff
        // placeholder; with no placeholder the whole prompt is selected.
        var diffVar = prompt.lastIndexOf(DIFF_VARIABLE);

        // select the prompt text in front of the diff variable
        if (diffVar >= 0) {
            prompt = prompt.substring(0, diffVar);
            prompt = Strings.trim(prompt, " \r\n\t", false, true);
        }

        promptField.getTextControl().setSelection(0, prompt.length());

        modelField.select(request.getLlm());

        var background = request.isBackground();
        runInBackground.setSelected(background);
        // Remembered so that updateRunInBackground can restore it after a forced selection.
        lastBackground = background;

        var diffSizeLimit = request.getDiffSizeLimit();
        // A negative stored value falls back to the settings default, e.g. a limit of -1 shows the
        // configured diff size limit.
        if (diffSizeLimit < 0) {
            diffSizeLimit = settings.getDiffSizeLimit();
        }

        var diffContextLines = request.getDiffContextLines();
        if (diffContextLines < 0) {
            diffContextLines = settings.getDiffContextLines();
        }

        var timeoutSeconds = request.getTimeoutSeconds();
        if (timeoutSeconds < 0) {
            timeoutSeconds = settings.getTimeoutSeconds();
        }

        var writeDebugLog = request.isWriteDebugLog();

        this.diffSizeLimit.setValue(diffSizeLimit);
        this.diffContextLines.setValue(diffContextLines);
        this.timeoutSeconds.setValue(timeoutSeconds);
        this.writeDebugLog.setSelected(writeDebugLog);

        if (askFor != null) {
            // askFor exists only when both targets were supplied, matching its creation in
            // createControl.
            Check.isTrue((annotator != null) && (llm != null));
            askFor.select(request.isLlmSelected() ? llm : annotator);
        }

        // Re-applied after the target and background flag are set, since the llm target overrides
        // the loaded background flag.
        updateRunInBackground();

        // Options are expanded only when a value differs from the settings defaults or debug
        // logging is on, so non-default values are never hidden.
        moreOptions.setExpanded(diffSizeLimit != settings.getDiffSizeLimit()
                || diffContextLines != settings.getDiffContextLines()
                || timeoutSeconds != settings.getTimeoutSeconds()
                || writeDebugLog);
    }

    /**
     * The request starts without a prompt when it is not a background run, when no commit has a
     * note, or when the target's commits do not overlap those with notes.
     */
    private void confirmOverwrite(@NotNull AskRequest request, @NotNull AskTarget target) {
        if (!request.isBackground()) {
            startRequest(request, target);
            return;
        }

        if (existingNoteCommits.isEmpty()) {
            startRequest(request, target);
            return;
        }

        // Target commits are reduced to ids so they can be compared with existingNoteCommits.
        Set<CommitId> targetCommits = target.getCommits().stream()
                .map(commit -> commit.getCommit().getId())
                .collect(Collectors.toSet());

        if (!Joiner.containsAny(targetCommits, existingNoteCommits)) {
            startRequest(request, target);
            return;
        }

        StringBuilder message = new StringBuilder();
        if (targetCommits.size() == 1) {
            // When the dialog was opened on an existing note, the commit is implied and not named
            // in the message.
            if (existingNote != null) {
                message.append("This commit already has an Ask AI note.");
            } else {
                message.append("Commit ");
                message.append(CommitLabels.format(targetCommits.iterator().next()));
                message.append(" already has an 'Ask AI' note.");
            }

            message.append("\n\n");
            message.append("Do you want to overwrite it with a new one?");
        } else {
            message.append("Multiple commits already have 'Ask AI' notes.");
            message.append("\n\n");
            message.append("Do you want to overwrite them with a new one?");
        }

        // OverwriteNoteCallback receives the request and target, so accepting can resume with the
        // same values.
        new ConfirmDialog("sgAiAskOverwriteExistingNotes",
                "Ask AI",
                "Overwrite Ask AI note?",
                message.toString(),
                "Overwrite", true, getErrorReporter())
                .show(new OverwriteNoteCallback(this, request, target));
    }

    /**
     * Target precedence: the radio selection, then the llm target, then the existing note.
     */
    void submit(@NotNull AskRequest request) {
        AskTarget target;
        if (askFor != null) {
            target = askFor.getSelection();
        } else if (llm != null) {
            Check.isTrue(annotator == null);
            target = llm;
        } else {
            Check.isTrue(existingNote != null);
            target = existingNote;
        }

        // Any target other than annotator goes through the overwrite check; annotator first shows
        // a DiffTask over its diff, and TargetSelectionCallback continues with the request and
        // that task.
        if (target != annotator) {
            confirmOverwrite(request, target);
            return;
        }

        var annotations = new DiffTask(
                "Ask AI",
                Check.notNull(annotator).diff,
                getErrorReporter());

        annotations.show(
                new TargetSelectionCallback(this, request, annotations));
    }

    /**
     * The request is stored as the ask configuration before the base OK handling runs, so the
     * latest settings persist.
     */
    final void startRequest(@NotNull AskRequest request, @NotNull AskTarget target) {
        lastRequest = request;
        lastTarget = target;
        promptStore.setAskConfiguration(request);
        super.onOk();
    }

    /**
     * Runs one request for one commit through the executor and shows the answer in a result
     * dialog.
     */
    static void runAnnotation(@NotNull ConversationRef conversation,
                                      @NotNull AskRequest request,
                                      @NotNull AskCommit annotations,
                                      @NotNull ExecutionContext executionContext,
                                      @NotNull EditorListener executor,
                                      @NotNull GitContext vcsOps) {
        var promptTemplate = request.getPrompt();

        executor.execute((repo, mon, notifyListeners, errorReporter2) -> {
            String result;
            // The client environment is closed when the try block ends, so only the result string
            // reaches the returned UI callback.
            try (var clientEnvironmentStub = repo.createClientEnvironment(conversation)){
                var annotator = annotateOne(conversation, annotations, request, executionContext, clientEnvironmentStub);
                result = annotator.execute(mon);
            } catch (DiffTooLargeException xm) {
                // An oversized diff becomes an error dialog instead of an exception.
                return reactor -> showError("The diff is too large.", reactor);
            }

            return reactor -> {

                String warning = null;
                // The warning is based on the request's prompt, so a prompt sent without the diff
                // variable is flagged in the result.
                if (!promptTemplate.contains(DIFF_VARIABLE)) {
                    warning = "Warning! The commit's diff was not part of the prompt.";
                }

                new AskAiResultDialog(
                        "Ask AI",
                        result,
                        warning,
                        vcsOps,
                        reactor
                ).show();
            };
        });
    }

    static void runAnnotations(@NotNull ConversationRef conversation,
                                       @NotNull AskRequest request,
                                       @NotNull List<AskCommit> annotations,
                                       @NotNull RepoRefresher notesWriter,
                                       @NotNull ExecutionContext executionContext,
                                       @NotNull EditorListener executor) {
        // Must not run on the UI thread.
        Cleanup.assertNotUiThread();

        executor.execute((repo, mon, notifyListeners, errorReporter2) -> {
            // Each commit gets a workflow handle from the notes namespace, its commit id and
            // "ask-ai".
            List<AskWorkflow> workflows = annotations.stream().map(askCommit -> new AskWorkflow(
                    askCommit,
                    WorkflowManager2.createWorkflow(
                            AiConfigEntry.NOTES_NAMESPACE,
                            askCommit.getCommit().getId(),
                            "ask-ai"
                    )
            )).toList();

            var workflowRegistrar = notesWriter.getWorkflowManager();
            // Insertion order keeps the prepared calls in the same order as the commits.
            SequencedMap<AskWorkflow, AskAiCall> markQueue = new LinkedHashMap<>();

            WorkflowExecutor workflowTaskRunner = notesWriter.getWorkflowExecutor();

            // Pending marks are queued on the EDT executor before any repository work starts.
            markPending(workflowRegistrar, workflows.stream().map(AskWorkflow::getHandle).toList(), executionContext.getEdtExecutor());

            try (var clientEnvironmentStub = repo.createClientEnvironment(conversation)){
                var workflowStates = new WorkflowManager2(clientEnvironmentStub);
                var target = clientEnvironmentStub.getRootTree();

                for (var workflow : workflows) {
                    var workflowUid = workflow.getHandle();

                    // Each workflow starts as ACTIVE with the output "Scheduled..." before its
                    // diff is computed.
                    workflowStates.initializeWorkflow(
                            workflowUid,
                            WorkflowState.ACTIVE,
                            createTemplate(request, "Scheduled..."),
                            CommandOutput.NULL
                    );

                    try {
                        markQueue.put(
                                workflow, annotateOne(
                                        conversation,
                                        workflow.getCommit(),
                                        request,
                                        executionContext,
                                        clientEnvironmentStub
                                )
                        );
                    } catch (DiffTooLargeException xm) {
                        // An oversized diff fails only this commit: its workflow becomes FAILED
                        // with the exception message, listeners are notified, and the loop
                        // continues without queueing a call.
                        var failedTask = workflowStates.advanceWorkflow(
                                workflowUid,
                                WorkflowState.FAILED,
                                createTemplate(request, xm.getMessage()),
                                CommandOutput.NULL
                        );

                        writeResult(workflowTaskRunner, target, failedTask);
                    } catch (RepositoryException xm) {
                        // Other repository errors for one commit are logged, and the workflow is
                        // marked FAILED with an "ERROR: " prefix.
                        LOG.error(xm.getMessage(), xm);

                        var failedTask = workflowStates.advanceWorkflow(
                                workflowUid,
                                WorkflowState.FAILED,
                                createTemplate(request, "ERROR: " + xm.getMessage()),
                                CommandOutput.NULL
                        );

                        writeResult(workflowTaskRunner, target, failedTask);
                    }
                }
            } catch (RepositoryException xm) {
                // A failure outside the per-commit handling clears the pending marks of every
                // workflow, then rethrows.
                markFailed(
                        workflowRegistrar,
                        workflows.stream().map(AskWorkflow::getHandle).toList(),
                        executionContext.getEdtExecutor());

                throw xm;
            }

            // When at least one call was prepared, the notes view is refreshed and the queue is
            // handed to a NotesAnnotationRunner on the dispatcher; otherwise only the refresh
            // runs.
            if (!markQueue.isEmpty()) {
                return reactor -> {
                    notesWriter.refresh(conversation);
                    executionContext.getDispatcher().execute(
                            new NotesAnnotationRunner(markQueue, request, executionContext, conversation, workflowTaskRunner, workflowRegistrar, notesWriter)
                    );
                };
            }

            return reactor -> notesWriter.refresh(conversation);
        });
    }

    private static AskAiCall annotateOne(@NotNull ConversationRef conversation,
                                       @NotNull AskCommit annotations,
                                       @NotNull AskRequest request,
                                       @NotNull ExecutionContext executionContext,
                                       @NotNull Repository7 repo) throws RepositoryException {
        var sizeLimit = request.getDiffSizeLimit();
        var contextLines = request.getDiffContextLines();
        var commit = annotations.getCommit();
        var commitHash = commit.getId();

        CommitId parent;
        // An explicit base commit wins. Otherwise a merge with parents [A, B] is diffed against A,
        // and a commit with fewer than two parents passes null.
        var baseCommit = annotations.getBaseCommit();
        if (baseCommit != null) {
            parent = baseCommit.getId();
        } else {
            var parents = commit.getParents();
            if (parents.size() >= 2) {
                // merge
                parent = parents.getFirst();
            } else {
                parent = null;
            }
        }

        var diffBuffer = CommitActionProvider.computeDiff(
                commitHash,
                parent,
                annotations.getDiffScope(),
                sizeLimit,
                contextLines,
                repo
        );

        // A null diff buffer is turned into DiffTooLargeException, which both callers handle.
        if (diffBuffer == null) {
            throw new DiffTooLargeException();
        }

        // The diff bytes are decoded as UTF-8 before being placed in the call.
        String diffText = new String(diffBuffer, StandardCharsets.UTF_8);

        return new AskAiCall(
                commit,
                diffText,
                conversation,
                request,
                executionContext
        );
    }

    static @NotNull WorkflowAttributes createTemplate(@NotNull AskRequest request,
                                                                  @NotNull String output) {
        // Attributes carry the output text, the type "Ask AI" and the request's prompt.
        return WorkflowAttributes.of(output)
                .withType("Ask AI")
                .with("prompt", request.getPrompt());
    }

    private static @NotNull LlmSelection createRequestFilter(@NotNull AiProvider annotatorUid,
                                                                    boolean background) {
        return new TargetFlag(annotatorUid, background);
    }

    private static void showError(@NotNull String message, @NotNull ErrorReporter errorHandler) {
        ErrorDialogs.showError("sgAiAskError", "Ask AI",
                "Failed to annotate selected commits.", message, false, errorHandler, DialogOption.dialogFutherInformation);
    }

    private static void markPending(@Nullable WorkflowManager workflowRegistrar,
                                        @NotNull Collection<NotesWorkflowHandle> uids,
                                        @NotNull Executor highPriorityEdtExecutor) {
        // Without a registrar there is nothing to mark; otherwise each handle is added
        // asynchronously on the given executor.
        if (workflowRegistrar == null) {
            return;
        }

        Cleanup.asyncExec(() -> {
            for (NotesWorkflowHandle uid : uids) {
                workflowRegistrar.addTask(uid);
            }
        }, highPriorityEdtExecutor);
    }

    private static void markFailed(@Nullable WorkflowManager workflowRegistrar,
                                       @NotNull Collection<NotesWorkflowHandle> uids,
                                       @NotNull Executor highPriorityEdtExecutor) {
        if (workflowRegistrar == null) {
            return;
        }

        // Marks are removed, not set to a failed state, and this runs asynchronously on the given
        // executor.
        Cleanup.asyncExec(() -> {
            clearMarks(workflowRegistrar, uids);
        }, highPriorityEdtExecutor);
    }

    private static void clearMarks(@Nullable WorkflowManager workflowRegistrar,
                                       @NotNull Collection<NotesWorkflowHandle> uids) {
        if (workflowRegistrar == null) {
            return;
        }

        for (NotesWorkflowHandle uid : uids) {
            workflowRegistrar.removeTask(uid);
        }
    }

    private static void writeResult(@Nullable WorkflowExecutor workflowExecutor,
                                            @NotNull Path repositoryPath,
                                            @NotNull NotesWorkflowHandle workflowHandle) throws RepositoryException {
        // Listeners are notified of the workflow change only when an executor exists; the
        // repository root is passed as the path.
        if (workflowExecutor != null) {
            workflowExecutor.updateListener(repositoryPath, listener -> listener.onWorkflowUpdated(workflowHandle));
        }
    }
}
