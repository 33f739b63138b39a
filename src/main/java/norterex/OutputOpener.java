/*
 * Asks with a yes/no box, then runs `git checkout` on the program's executor and never blocks the
 * UI thread. The two `open` overloads differ only in what they check out; both share `confirm` for
 * the question and `run` for the command. A failure comes back on the UI thread as an error
 * dialog. A double-click on what is already checked out does nothing and shows no prompt.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Checks out what was double-clicked in the graph, after asking: a local branch, a remote branch (as a new local
 * branch tracking it) or a commit (detached HEAD). Git runs off the UI thread; the tab refreshes from its file monitor.
 */
final class OutputOpener {
    private OutputOpener() {
    }

    static void open(@NotNull BranchRef2 ref, @NotNull ConversationRef repository, @NotNull Shell shell, @NotNull AbstractWindow window,
                     @NotNull AppContext env, @NotNull ErrorReporter reporter) {
        // A ref that is neither a local nor a remote branch falls through both branches, so
        // nothing happens.
        if (ref.isLocalBranch()) {
            if (Objects.equals(repository.getBranch(), ref)) {
                return;
            }
            if (confirm(shell, "Check out branch '" + ref.getShortName() + "'?")) {
                run(repository, window, env, reporter, "checkout", ref.getShortName());
            }
        } else if (ref.isRemoteBranch()) {
            // The prompt names the base name because `--track` with the remote's short name makes
            // git create the local branch under that base name.
            if (confirm(shell, "Check out remote branch '" + ref.getShortName() + "' as new local branch '" + ref.getBaseName()
                               + "' that tracks it?")) {
                run(repository, window, env, reporter, "checkout", "--track", ref.getShortName());
            }
        }
    }

    static void open(@NotNull CommitId commitId, @NotNull ConversationRef repository, @NotNull Shell shell, @NotNull AbstractWindow window,
                     @NotNull AppContext env, @NotNull ErrorReporter reporter) {
        // This skips only when HEAD is already detached at this commit; if a branch points at it,
        // the checkout still runs and detaches HEAD.
        if (commitId.equals(repository.getHeadCommit()) && repository.getBranch() == null) {
            return;
        }
        if (confirm(shell, "Check out commit " + CommitLabels.format(commitId) + "? HEAD will be detached (on no branch).")) {
            run(repository, window, env, reporter, "checkout", "--detach", commitId.toHexString());
        }
    }

    private static boolean confirm(@NotNull Shell shell, @NotNull String question) {
        final MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
        box.setText("Check Out");
        box.setMessage(question);
        // Only YES counts, so closing the box declines.
        return box.open() == SWT.YES;
    }

    private static void run(@NotNull ConversationRef repository, @NotNull AbstractWindow window, @NotNull AppContext env,
                            @NotNull ErrorReporter reporter, @NotNull String... arguments) {
        // Both helpers are built on the calling UI thread, before the background task starts, so
        // the error can be shown back on that thread.
        final ControlTarget target = new ControlTarget(window, reporter);
        final RepoService repoService = new RepoService(env, reporter);
        env.getExecutor().execute(() -> {
            try (Repository7 client = repoService.openRepository(repository)) {
                client.run(CommandOutput.NULL, CancelToken.NONE, arguments);
            } catch (RepositoryException e) {
                // The user-facing details are used when they are non-empty; otherwise the
                // exception message is shown.
                final String details = e.getUserDetails();
                target.executeInEdt(owner -> ErrorDialogs.showError("stdCheckoutFailure", "Check Out", "Failed to check out.",
                        details != null && !details.isEmpty() ? details : e.getMessage(), false, owner));
            }
        });
    }
}
