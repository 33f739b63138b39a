package norterex;

import java.util.function.Supplier;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's Edit Message: asks for the commit's new message (offering the one of a failed run again), then
 * rewrites the commit with it (EditMessageAction) on the shown tab's command runner.
 */
final class CommitMessageEditor extends AbstractEditMessage {
    @NotNull
    private final ErrorReporter reporter;
    // the shown tab's command runner, null while no tab is shown
    @NotNull
    private final Supplier<EditorListener> runner;

    CommitMessageEditor(@NotNull AppContext app, @NotNull ErrorReporter reporter, @NotNull Supplier<EditorListener> runner) {
        super(app.getWorkflowSettings(), app);
        this.reporter = reporter;
        this.runner = runner;
    }

    @Override
    protected void applyMessage(@NotNull CommitContext commit, @NotNull String message) {
        final EditorListener listener = runner.get();
        if (listener != null) {
            runEdit("Edit Message", commit, () -> message, new EditOptions(true), listener, reporter);
        }
    }

    @Override
    protected LockingTask createEditCommand(@NotNull CommitContext commit, @NotNull String message, @NotNull WorkflowStore store,
                                            @NotNull Runnable onComplete) {
        return new EditMessageAction(commit.getRepository(), commit.getCommit().getId(), message, store, null, onComplete, reporter);
    }
}
