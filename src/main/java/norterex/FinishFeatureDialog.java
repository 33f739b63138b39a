/*
 * Modal dialog that asks how to finish a feature branch: merge into the target branch, with
 * optional merge commit and message, branch deletion and push, or create a pull request instead.
 * Without a PullRequestPolicy it shows only the merge options. With a policy it adds two radio
 * buttons above them and a size helper that follows the radio choice. performOk copies widget
 * states into plain fields and stores preferences in the ConfigStore. The caller reads the choices
 * afterwards through the is/get accessors.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class FinishFeatureDialog extends OQ {
    private final LazyRef commitMessageSource;
    private final String defaultMessage;
    /**
     * Decides whether the push checkbox is created at all.
     */
    private final boolean canPush;

    private final MessageEditor mergeMessageField;
    private final ConfigStore settings;
    /**
     * When true, the merge-commit box always starts unchecked.
     */
    private final boolean squashAllowed;
    /**
     * Null means pull requests are not offered and both radio fields stay null.
     */
    @Nullable
    private final PullRequestPolicy pullRequestPolicy;
    @NotNull
    private final BranchRef2 targetBranch;
    private final SizeSettings dialogSettings;

    /**
     * Widget fields marked nullable stay null in the layouts that do not create them.
     */
    @Nullable
    private RadioButton finishToBranchRadio;
    private Control mergeOptionsPanel;
    private CheckBoxField mergeCommitCheckbox;
    private CheckBoxField deleteBranchCheckbox;
    @Nullable
    private CheckBoxField pushCheckbox;
    @Nullable
    private RadioButton pullRequestRadio;

    /**
     * Results read by the caller after the dialog closes; they keep their initial values when the
     * pull-request path is chosen.
     */
    private boolean mergeResult;
    @Nullable
    private String mergeMessage;
    /**
     * Starts as the constructor argument, seeds the delete checkbox and is overwritten from it on
     * OK.
     */
    private boolean deleteBranchChecked;
    private boolean pushResult;
    private boolean pullRequestSelected;

    /**
     * Only created when pull-request radios exist; otherwise it stays null when size is restored
     * or saved.
     */
    private ExpandableSizeHelper sizeHelper;

    public FinishFeatureDialog(
            @NotNull final BranchRef2 featureBranch,
            @NotNull final BranchRef2 targetBranch,
            final boolean canPush,
            final boolean squashAllowed,
            final boolean deleteBranchEnabled,
            @NotNull final ConfigStore settings,
            @NotNull final DialogSettingsStore dialogSettingsSource,
            @NotNull final LazyRef commitMessageSource,
            @NotNull final String defaultMessage,
            @NotNull final ConversationRef conversation,
            @NotNull final UiPreferences messagePanelSettings,
            @Nullable final PullRequestPolicy pullRequestPolicy,
            @NotNull final ErrorReporter errorReporter) {
        super(
                268437616, "stdFeatureFinish", "Finish feature '" + featureBranch.getShortName() + "'",
                buildDescription(featureBranch, targetBranch, pullRequestPolicy != null),
                Icons.getAppImage(),
                errorReporter);

        this.targetBranch = targetBranch;
        this.commitMessageSource = commitMessageSource;
        this.defaultMessage = defaultMessage;
        this.canPush = canPush;

        this.mergeMessageField = MessageEditor.create("Merge Message", conversation, messagePanelSettings.getCommitMessageHistory(), errorReporter);

        this.settings = settings;
        this.squashAllowed = squashAllowed;
        this.deleteBranchChecked = deleteBranchEnabled;

        this.pullRequestPolicy = pullRequestPolicy;

        // Size settings use 550 by 380 when nothing is stored under this key.
        this.dialogSettings = dialogSettingsSource.getSizeSettings("std.feature.finish", 550, 380);

        // The stored delete-branch preference is dropped; the delete checkbox takes its start
        // state only from deleteBranchEnabled.
        settings.remove("std.feature.finish.deleteBranch");

        this.setWindowTitle("Finish Feature");

        this.getOkButton().setText("Finish");
    }


    @NotNull
    @Override
    protected Control createContents(@NotNull final Composite parent) {
        // Without a policy there is no radio choice, so the merge options form the whole dialog.
        if (this.pullRequestPolicy == null) {
            final Control mergeOptionsPanel = this.createMergeOptions(false, parent);

            return mergeOptionsPanel;
        }

        final Composite panel = WidgetSetup.createComposite(parent);

        final RadioButtonGroup radioGroup = new RadioButtonGroup();
        final Composite radiosPanel = WidgetSetup.createComposite(panel);

        this.finishToBranchRadio = new RadioButton("Finish to '" + this.targetBranch.getShortName() + "' branch", radioGroup, radiosPanel);
        this.pullRequestRadio = new RadioButton("Create Pull Request", radioGroup, radiosPanel);

        this.finishToBranchRadio.addModifyListener(this.inputListener);
        this.pullRequestRadio.addModifyListener(this.inputListener);

        // Both radios refresh the message field enablement and the protected-branch warning when
        // clicked.
        this.finishToBranchRadio.addSelectionListener(event -> this.updateButtons());
        this.pullRequestRadio.addSelectionListener(event -> this.updateButtons());

        final RowLayouter radioGroupLayouter = RowLayouter.create(radiosPanel);
        radioGroupLayouter.add(this.finishToBranchRadio);
        radioGroupLayouter.addGap();
        radioGroupLayouter.add(this.pullRequestRadio);

        // Built before any radio is selected or updateButtons runs, because both go through
        // updateButtons, which reads mergeCommitCheckbox.
        this.mergeOptionsPanel = this.createMergeOptions(true, panel);

        // Pull request is preselected when it was the last stored choice, or always when the
        // target branch is protected.
        if (this.settings.getBoolean("std.feature.finish.pullRequest", false) || this.pullRequestPolicy.isTargetProtected()) {
            this.pullRequestRadio.select();
        }

        this.updateButtons();

        // The helper links the expanded state of the merge options to the finish-to-branch radio
        // and re-evaluates whenever the radio group changes.
        this.sizeHelper = new ExpandableSizeHelper(() -> this.finishToBranchRadio.isSelected(), this.mergeOptionsPanel, this.dialogSettings, this);
        radioGroup.addSelectionListener((Runnable) () -> this.sizeHelper.update());

        final SectionBuilder radioLayouter = SectionBuilder.create(panel);
        radioLayouter.addControl((Control) radiosPanel);
        radioLayouter.addFilling(this.mergeOptionsPanel);

        return panel;
    }

    /**
     * The pull-request path records only that choice. The merge, delete and push results keep
     * their initial values: mergeResult and pushResult stay false, and deleteBranchChecked keeps
     * the constructor value.
     */
    @Override
    protected void performOk() {
        if (this.pullRequestRadio != null && this.pullRequestRadio.isSelected()) {
            this.pullRequestSelected = true;

            // With a protected target the radio is preselected anyway, so storing true would not
            // record a real choice.
            if (this.pullRequestPolicy != null && !this.pullRequestPolicy.isTargetProtected()) {
                this.settings.setBoolean("std.feature.finish.pullRequest", true);
            }
        } else {
            // The preference is reset only when the radios existed, that is when a choice between
            // the two was offered.
            if (this.pullRequestRadio != null) {
                this.settings.setBoolean("std.feature.finish.pullRequest", false);
            }

            this.mergeResult = this.mergeCommitCheckbox.isSelected();
            this.deleteBranchChecked = this.deleteBranchCheckbox.isSelected();

            // When squash is allowed the box always starts unchecked, so an unchecked box is not
            // saved. For example, stored true, squash allowed and the box left unchecked: the
            // stored value stays true.
            if (this.mergeResult || !this.squashAllowed) {
                this.settings.setBoolean("std.feature.finish.merge", this.mergeResult);
            }

            // Without a push checkbox, pushing is reported as not wanted and the push preference
            // is left unchanged.
            if (this.pushCheckbox != null) {
                this.pushResult = this.pushCheckbox.isSelected();
                this.settings.setBoolean("std.feature.finish.push", this.pushResult);
            } else {
                this.pushResult = false;
            }
        }

        super.performOk();
    }

    @Override
    protected void onButton(final int buttonID) {
        // The message text is captured for every button before the base class handles it, so
        // getMessage reflects the field at close time.
        this.mergeMessage = this.mergeMessageField.getText();

        super.onButton(buttonID);
    }

    @Override
    protected void updateMergeMessage() {
        // The message is remembered only when a merge commit will actually use it.
        if (this.mergeCommitCheckbox.isSelected())
            this.mergeMessageField.rememberMessage();
    }

    @Override
    protected void restoreSize(@NotNull final Shell shell) {
        ExpandableSizeHelper.restore(shell, this.dialogSettings, this.sizeHelper);
    }

    @Override
    protected void saveSize(@NotNull final Shell shell) {
        ExpandableSizeHelper.store(shell, this.dialogSettings, this.sizeHelper);
    }

    /**
     * True only when the finish-to-branch path was confirmed with the merge-commit box checked.
     */
    public boolean isMergeCommitted() {
        return this.mergeResult;
    }

    /**
     * Null until a dialog button has been pressed.
     */
    @Nullable
    public String getMessage() {
        return this.mergeMessage;
    }

    public boolean isDeleteBranch() {
        return this.deleteBranchChecked;
    }

    public boolean isPushed() {
        return this.pushResult;
    }

    public boolean isPullRequest() {
        return this.pullRequestSelected;
    }

    /**
     * includeSeparator is true when the panel sits below the radio buttons.
     */
    private Control createMergeOptions(final boolean includeSeparator, final Composite parent) {
        final Composite mergePanel = WidgetSetup.createComposite(parent);
        this.mergeCommitCheckbox = new CheckBoxField("Create merge commit", mergePanel);

        final Control mergeMessageContainer = this.mergeMessageField.createControl(null, false, mergePanel);
        // Resetting the field restores the default message instead of the initial text.
        this.mergeMessageField.setResetHandler(() -> this.mergeMessageField.setText(this.defaultMessage));
        this.mergeMessageField.addValidator(this.getValidator(), event -> this.validateMessage());
        // The initial text comes from the lazy source the first time the panel is built.
        this.mergeMessageField.setInitialText((String) commitMessageSource.get());

        this.deleteBranchCheckbox = new CheckBoxField("Delete feature branch", mergePanel);

        this.pushCheckbox = this.canPush ? new CheckBoxField("Push results", mergePanel) : null;

        // The stored merge preference defaults to true, but squash being allowed forces the box
        // off.
        this.mergeCommitCheckbox.setSelected(this.settings.getBoolean("std.feature.finish.merge", true) && !this.squashAllowed);
        this.deleteBranchCheckbox.setSelected(this.deleteBranchChecked);

        this.mergeCommitCheckbox.addChangeListener(event -> this.updateButtons());

        this.mergeCommitCheckbox.addModifyListener(this.inputListener);
        this.mergeMessageField.addModifyListener(this.inputListener);
        this.deleteBranchCheckbox.addModifyListener(this.inputListener);

        if (this.pushCheckbox != null) {
            this.pushCheckbox.setEnabled(this.canPush);
            // The stored push preference defaults to true.
            this.pushCheckbox.setSelected(this.settings.getBoolean("std.feature.finish.push", true));
            this.pushCheckbox.addModifyListener(this.inputListener);
        }
        final SectionBuilder layouter = SectionBuilder.create(mergePanel);
        if (includeSeparator) {
            layouter.addSeparator();
        }
        layouter.addCheckBox(this.mergeCommitCheckbox);
        layouter.addSpacing();
        layouter.addFilling(mergeMessageContainer);
        layouter.addSpacing();
        layouter.addCheckBox(this.deleteBranchCheckbox);
        if (this.pushCheckbox != null) {
            layouter.addSpacing();
            layouter.addCheckBox(this.pushCheckbox);
        }

        return mergePanel;
    }

    /**
     * Checks the message only if a merge commit will be created on the finish-to-branch path, or
     * when no radios exist. A null error means valid. An empty error fails validation without
     * text; any other error becomes the exception message.
     */
    private void validateMessage()
            throws ValidationException {
        if ((this.finishToBranchRadio == null || this.finishToBranchRadio.isSelected()) && this.mergeCommitCheckbox.isSelected()) {
            final String problem = this.mergeMessageField.getValidationError();
            if (problem != null) {
                if (Strings.isEmpty(problem))
                    throw new ValidationException();
                throw new ValidationException(problem);
            }
        }
    }

    /**
     * Runs after each radio or merge-checkbox change: it syncs the message field with the merge
     * box, sets or clears the protection warning, then triggers validation again.
     */
    private void updateButtons() {
        if (this.mergeMessageField != null) {
            this.mergeMessageField.setEnabled(this.mergeCommitCheckbox.isSelected());
        }

        // The warning appears only while a protected target is about to be merged into directly
        // instead of through a pull request.
        if (this.pullRequestRadio != null && !this.pullRequestRadio.isSelected() && this.pullRequestPolicy != null && this.pullRequestPolicy.isTargetProtected()) {
            this.setWarning("Branch '" + this.targetBranch.getShortName() + "' is protected. Usually this indicates that pull requests should be sent instead of pushing directly to the branch.");
        } else {
            this.setWarning((String) null);
        }

        this.revalidate();
    }

    /**
     * Builds the dialog text. For feature 'login', target 'develop' and pull request offered, it
     * reads: "Choose how to finish the feature branch 'login'. This operation may immediately
     * integrate the feature branch into the 'develop' branch or create a pull request."
     */
    private static String buildDescription(@NotNull final BranchRef2 featureBranch, @NotNull final BranchRef2 targetBranch, final boolean pullRequest) {
        final StringBuilder builder = new StringBuilder();

        builder.append("Choose how to finish the feature branch '");
        builder.append(featureBranch.getShortName());
        builder.append("'. This operation ");
        builder.append(pullRequest ? "may immediately" : "will");
        builder.append(" integrate the feature branch into the '");
        builder.append(targetBranch.getShortName());
        builder.append("' branch");
        if (pullRequest)
            builder.append(" or create a pull request");
        builder.append(".");

        return builder.toString();
    }
}
