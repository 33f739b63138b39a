/*
 * Shows a prompt whose hint says no file is staged yet and offers Commit File, Commit All and
 * Cancel. The constructor picks the icon, message and hint from whether the files set is empty and
 * whether suppressPrompt is set. createDialogArea may add an include-untracked checkbox and
 * createButtons may add a Don't show again checkbox; CommitAllAction reads both package fields
 * before closing the dialog. addResultListener consumers get the files set for result 1,
 * stagedFiles for 2 and untrackedFiles for 3; Cancel's -1 reaches the default branch and calls
 * nothing.
 */
package norterex;

import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CommitAllDialog extends DialogKind
{
    private final Set files;
    private final Set stagedFiles;
    private final Set untrackedFiles;
    private final Action2 commitAllAction;
    private final boolean suppressPrompt;
    @Nullable
    private final Boolean includeUntrackedDefault;
    /**
     * Created only when includeUntrackedDefault is non-null; CommitAllAction reads null as no
     * checkbox and finishes with result 2.
     */
    CheckBoxField includeUntrackedBox;
    /**
     * Created only when files is empty and the prompt isn't suppressed; it stays null otherwise,
     * which CommitAllAction checks before reading it.
     */
    Button dontShowAgainButton;
    
    public CommitAllDialog(@NotNull final Set files, final Set stagedFiles, final Set untrackedFiles, final boolean suppressPrompt, @Nullable final Boolean includeUntrackedDefault, final ChoiceStore choiceStore, final ErrorReporter errorReporter) {
        // suppressPrompt switches the icon to WARNING and adds the submodule note; an empty files
        // set asks about all working tree changes and leaves out the Commit File sentence.
        super(suppressPrompt ? WARNING : QUESTION, "sgCommitIndexAllWorkingTreeChanges", CommitDialogs.getTitle(), files.isEmpty() ? "Do you want to commit all (visible) working tree changes?" : "What do you want to commit?", buildHint(files.size() > 0, suppressPrompt), errorReporter);
        this.files = files;
        this.stagedFiles = stagedFiles;
        this.untrackedFiles = untrackedFiles;
        this.includeUntrackedDefault = includeUntrackedDefault;
        this.suppressPrompt = suppressPrompt;
        this.commitAllAction = new CommitAllAction(this, "Commit All", choiceStore);
    }
    
    @Override
    protected Control createDialogArea(final Composite composite, final int n, final Mnemonics settings) {
        // No default means no checkbox, so the plain area is returned and includeUntrackedBox
        // stays null.
        if (this.includeUntrackedDefault == null) {
            return super.createDialogArea(composite, n, settings);
        }
        final Composite area = WidgetSetup.createComposite(composite);
        final Control dialogArea = super.createDialogArea(area, n, settings);
        (this.includeUntrackedBox = new CheckBoxField("Include untracked files on Commit All", area)).setSelected((boolean)this.includeUntrackedDefault);
        this.includeUntrackedBox.bindTo(settings);
        // With no untracked files, unticking the box disables Commit All and ticking it enables it
        // again; the listener reacts to changes of the box.
        if (this.untrackedFiles.isEmpty()) {
            this.includeUntrackedBox.addChangeListener(event -> this.commitAllAction.setEnabled(this.includeUntrackedBox.isSelected()));
        }
        final SectionBuilder section = SectionBuilder.create(area);
        section.addControl(dialogArea);
        section.addGap();
        section.addField(this.includeUntrackedBox);
        return area;
    }
    
    @Override
    protected Button createButtons(@NotNull final ButtonBar bar, @NotNull final Mnemonics settings) {
        if (this.files.isEmpty() && !this.suppressPrompt) {
            this.dontShowAgainButton = bar.addCheckbox("Don't show again");
            settings.add(this.dontShowAgainButton);
        }
        // Commit File exists only for a non-empty files set and closes the dialog with result 1.
        final Button commitFileButton = (this.files.isEmpty() ? null : this.addButton(new ResultAction(this, "Commit File", 1), ButtonRole.AFFIRMATION, bar, settings));
        final Button commitAllButton = this.addButton(this.commitAllAction, ButtonRole.AFFIRMATION, bar, settings);
        this.addButton(new ResultAction(this, ButtonLabels.getCancel(), -1), ButtonRole.CANCEL, bar, null);
        // Returns Commit File when it was created, otherwise Commit All.
        return (commitFileButton != null) ? commitFileButton : commitAllButton;
    }
    
    public void addResultListener(final Consumer consumer) {
        super.addResultHandler((ResultHandler) result -> {
            switch (result) {
                case 1: {
                    consumer.accept(this.files);
                    break;
                }
                case 2: {
                    consumer.accept(this.stagedFiles);
                    break;
                }
                case 3: {
                    consumer.accept(this.untrackedFiles);
                    break;
                }
                default: {
                    break;
                }
            }
        });
    }
    
    /**
     * b is whether the files set is non-empty and adds the Commit File sentence; b2 is
     * suppressPrompt and appends the submodule note after a blank line.
     */
    private static String buildHint(final boolean b, final boolean b2) {
        final StringBuilder sb = new StringBuilder();
        sb.append("No file is staged yet. ");
        if (b) {
            sb.append("To commit the selected file only, click ");
            sb.append("Commit File");
            sb.append(". ");
        }
        sb.append("To commit all (visible) working tree changes, click ");
        sb.append("Commit All");
        sb.append(". To stage individual changes, click ");
        sb.append(ButtonLabels.getCancel());
        sb.append(" and stage them.");
        if (b2) {
            sb.append("\n\nNote: there are submodules changes that need to be committed separately, preferably before committing to the parent repository. To commit changes for a submodule, select the submodule root directory in the Repositories view.");
        }
        return sb.toString();
    }
}
