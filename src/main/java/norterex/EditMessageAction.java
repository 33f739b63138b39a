/*
 * Rewrite action that sets a new message on one commit. selectCommit resolves the commit through
 * the config into a one-commit batch. buildItems turns the listed commit ids into items in which
 * only the matching commit carries a message line. execute runs the base class's work and then the
 * completion callback.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EditMessageAction extends EditActionBase {
    private final CommitId commit;
    private final String message;
    private final Runnable afterExecute;

    @NotNull
    public static ChangeBatch resolveSelection(@NotNull CommitId commit, @NotNull Config2 config) throws RepositoryException {
        // The commit is looked up again, so the batch holds the id that the config reports rather
        // than the id passed in.
        CommitId resolved = config.getCommitInfo(commit).getId();
        return new ChangeBatch(Collections.<CommitId>singleton(resolved), null);
    }

    public EditMessageAction(@NotNull ConversationRef conversation, @NotNull CommitId commit, @NotNull String message, @NotNull WorkflowStore store, @Nullable MergeParams mergeParams, @NotNull Runnable onComplete, @NotNull ErrorReporter dialogs) {
        super("Edit Message", conversation, store, mergeParams, dialogs);
        this.commit = commit;
        this.message = message;
        this.afterExecute = onComplete;
    }

    @Override
    @NotNull
    protected ChangeBatch buildItems(@NotNull List listModel, @Nullable Object progress) {
        List items = new ArrayList<>();
        // If no id matches, selected stays 0 and the first item is reported as selected.
        int selected = 0;

        for (int i = 0; i < listModel.size(); ++i) {
            CommitId id = (CommitId) listModel.get(i);
            List lines = new ArrayList<>();
            // Only the edited commit gets the new message.
            if (id.equals(this.commit)) {
                lines.add(new MessageLine(MessageText.of(this.message)));
                // With ids [a, b, c] and commit b, selected becomes 1; if an id appears twice, the
                // last match wins.
                selected = i;
            }

            items.add(CommitItem.of(id, lines));
        }

        return new ChangeBatch(items, selected);
    }

    @Override
    @NotNull
    protected ChangeBatch selectCommit(@NotNull Config2 config) throws RepositoryException {
        return resolveSelection(this.commit, config);
    }

    @Override
    public EdtTask execute(@NotNull ClientEnvironmentFactory host, @NotNull TaskContext task, @NotNull ProgressMonitor monitor, @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
        EdtTask result = super.execute(host, task, monitor, progress, cancel);
        // The callback runs only when super.execute returns normally; an exception skips it.
        this.afterExecute.run();
        return result;
    }
}
