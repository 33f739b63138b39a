/*
 * Builds the SquashCommand that merges a range of commits into one, passing each command it
 * creates the error reporter given at construction.
 */
package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The program's Squash Commits: the commits become one through SquashCommand on the shown tab's command runner. */
final class CommitSquasher extends SquashSupport {
    @NotNull
    private final ErrorReporter reporter;

    CommitSquasher(@NotNull AppContext app, @NotNull ErrorReporter reporter) {
        // The base class gets the app context's workflow settings along with the app itself.
        super(app.getWorkflowSettings(), app);
        this.reporter = reporter;
    }

    @Override
    protected SquashCommand createSquash(@NotNull SquashableCommit from, @NotNull SquashableCommit to, @NotNull String message,
                                         @Nullable CommandArgs historyEntry, @NotNull WorkflowStore workflowRepo) {
        // Takes the repository from the from commit only and passes both ends on by id.
        return new SquashCommand(from.getRepoRef(), from.getCommit().getId(), to.getCommit().getId(), message, historyEntry, workflowRepo,
                                 reporter);
    }
}
