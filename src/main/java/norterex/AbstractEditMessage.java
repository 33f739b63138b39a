/*
 * Drives editing of a commit message. canEdit decides whether the action applies, edit picks the
 * starting text, and runEdit opens the message dialog and passes its outcome to an
 * EditRunListener. Subclasses supply applyMessage, which starts an edit from a given text, and
 * createEditCommand, which builds the locking task that rewrites the commit. If an earlier failed
 * run left savedMessage for the same commit id, and that text differs from the commit's current
 * message, edit first asks the user which of the two to use.
 */
package norterex;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import java.util.Objects;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractEditMessage {
    final WorkflowStore repository;
    private final AppContext context;
    /**
     * Hex id of the commit that savedMessage belongs to; edit compares both, and UseMessageChoice
     * reads savedMessage.
     */
    String lastCommitId;
    String savedMessage;

    protected abstract void applyMessage(@NotNull CommitContext commit, @NotNull String message);

    protected abstract LockingTask createEditCommand(@NotNull CommitContext commit, @NotNull String message, @NotNull WorkflowStore store, @NotNull Runnable onComplete);

    @Nullable
    public static Boolean canEdit(@NotNull EditTarget context) {
        CommitContext commit = context.getContext();
        // Yields TRUE or null, never FALSE, so callers must treat null as "not editable",
        // including when there is no commit context.
        return commit != null && commit.isEditable() ? Boolean.valueOf(true) : null;
    }

    protected AbstractEditMessage(@NotNull WorkflowStore repository, @NotNull AppContext context) {
        this.repository = repository;
        this.context = context;
    }

    public void edit(@NotNull CommitContext commit, @NotNull ErrorReporter dialogs) {
        String message = commit.getMessage();
        // Asks only when all three hold: a saved message exists, it belongs to this commit by hex
        // id, and it differs from the current text; for example, saved "Fix typo" against current
        // "WIP" for the same id asks, while identical texts go straight to applyMessage.
        if (this.savedMessage != null && Objects.equals(this.lastCommitId, commit.getCommit().getId().toHexString()) && !Objects.equals(message, this.savedMessage)) {
            ChoiceDialog dialog = new ChoiceDialog(
                    "sgHistoryEditChooseCommitMessage",
                    "Edit Message",
                    "Which commit message you like to use?",
                    "A previous Edit Message command invocation failed for this commit. Decide whether to use the commit message from the failed run or the commit's message.",
                    "From Failed Command",
                    "From Commit",
                    false,
                    dialogs
            );
            // The handler keeps the message read above for the From Commit answer, while From
            // Failed Command takes savedMessage from this editor.
            dialog.show(new UseMessageChoice(this, commit, message));
        } else {
            this.applyMessage(commit, message);
        }
    }

    public KeyStroke describeAction(Action2 action) {
        action.bindTo(ActionIds.editCommitMessage);
        action.setText(DisplayHelper.format("Edit Message"));
        action.setToolTip("Edit the commit message of the selected commit.");
        // Default shortcut is plain F2 with no modifier keys.
        return KeyStroke.of(0, SWT.F2);
    }

    protected final void runEdit(@NotNull String taskLabel, @NotNull CommitContext commit, @Nullable Supplier supplier, @NotNull EditOptions options, @NotNull EditorListener listener, @NotNull ErrorReporter dialogs) {
        EditCommands commands = EditCommands.create(null, commit.getRepository(), options, dialogs);
        EditMessageDialog dialog = new EditMessageDialog(taskLabel, commands, supplier, this.context, dialogs);
        // The listener gets this editor, the dialog and the commit so it can act on the result of
        // the dialog.
        dialog.show(new EditRunListener(this, dialog, commit, listener));
    }
}
