package norterex;

import java.util.function.IntConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * The answer to the Edit Message dialog: the message is kept (so a failed run can offer it again), and the edit command
 * runs on the tab's command runner; once it succeeded the kept message is dropped.
 */
final class EditRunListener implements IntConsumer {
    @NotNull
    private final AbstractEditMessage editor;
    @NotNull
    private final EditMessageDialog dialog;
    @NotNull
    private final CommitContext commit;
    @NotNull
    private final EditorListener listener;

    EditRunListener(@NotNull AbstractEditMessage editor, @NotNull EditMessageDialog dialog, @NotNull CommitContext commit,
                    @NotNull EditorListener listener) {
        this.editor = editor;
        this.dialog = dialog;
        this.commit = commit;
        this.listener = listener;
    }

    @Override
    public void accept(int result) {
        if (result != AbstractInputDialog.OK) {
            return;
        }
        final String message = dialog.getMessage();
        final String commitId = commit.getCommit().getId().toHexString();
        editor.lastCommitId = commitId;
        editor.savedMessage = message;
        final LockingTask task = editor.createEditCommand(commit, message, editor.repository, () -> {
            if (commitId.equals(editor.lastCommitId)) {
                editor.savedMessage = null;
            }
        });
        listener.execute((clientFactory, progress, cancel, errorReporter) ->
                task.execute(clientFactory, () -> CommandOutput.NULL, new ProgressMonitor() {
                }, progress, cancel));
    }
}
