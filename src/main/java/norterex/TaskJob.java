/*
 * Commits in the background on the window context's executor. When the model has files, git add
 * stages those paths, fed NUL-separated on stdin; if that succeeded, git commit reads the message
 * from stdin. Each run logs the command and its output lines to the task's workflow log and stores
 * trimmed stderr as failure on a non-zero exit, while a RepositoryException stores its message. At
 * the end, the callback and then listener.taskFinished run on the UI thread through
 * Cleanup.asyncExec tied to the window.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.miratra.norterex.AppContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit's job in a window: the model's files are staged, then the index is committed with the model's message (git, off
 * the UI thread, its output written to the task's log). When it has ended, the callback runs on the UI thread and the
 * listener is told, with the failure (git's error text) or null.
 */
final class TaskJob {
    @NotNull
    private final Tab window;
    @NotNull
    private final AppContext windowContext;
    @NotNull
    private final TaskContext context;
    @NotNull
    private final TaskListener listener;
    @NotNull
    private final CommitModel model;
    @NotNull
    private final ErrorReporter reporter;
    /**
     * Volatile because it is written on the executor thread and read by getFailure and the
     * UI-thread lambda.
     */
    @Nullable
    private volatile String failure;

    TaskJob(@NotNull Tab window, @NotNull AppContext windowContext, @NotNull TaskContext context, @NotNull TaskListener listener,
            @NotNull CommitModel model, @NotNull ErrorReporter reporter) {
        this.window = window;
        this.windowContext = windowContext;
        this.context = context;
        this.listener = listener;
        this.model = model;
        this.reporter = reporter;
    }

    void start(@NotNull Runnable callback) {
        windowContext.getExecutor().execute(() -> {
            try {
                if (!model.files().isEmpty()) {
                    final StringBuilder paths = new StringBuilder();
                    // Each path ends with NUL, as --pathspec-file-nul expects, so paths with
                    // spaces or newlines stay whole; for example, files a and b/c give "a\0b/c\0".
                    model.files().forEach(file -> paths.append(file.getPath().getPath()).append('\0'));
                    run(List.of("add", "-A", "--pathspec-from-file=-", "--pathspec-file-nul"), paths.toString());
                }
                // A failed add sets failure without throwing, so this check is what keeps the
                // commit from running.
                if (failure == null) {
                    run(List.of("commit", "-F", "-"), model.message());
                }
            } catch (RepositoryException e) {
                failure = e.getMessage();
            }
            // Runs after success and failure alike, with the callback before the listener.
            Cleanup.asyncExec(() -> {
                callback.run();
                listener.taskFinished(failure);
            }, window);
        });
    }

    /** The job's failure (git's error text), null while none. */
    @Nullable
    String getFailure() {
        return failure;
    }

    @NotNull
    ErrorReporter getReporter() {
        return reporter;
    }

    private void run(@NotNull List<String> args, @NotNull String input) throws RepositoryException {
        final Path git = windowContext.getConfig().getGitSettings().getExecutableOrDefault();
        // --literal-pathspecs makes git match each path literally, so a name containing * matches
        // only itself.
        final List<String> command = new ArrayList<>(List.of(git.toString(), "--literal-pathspecs"));
        command.addAll(args);
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Runs in model.root(), with the input given on stdin as UTF-8.
        final int exitCode = new GitExecutable(git).run(command, model.root(), output, errors,
                new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), Map.of(), CancelToken.NONE, StreamMode.DEFAULT);
        final CommandOutput log = context.getWorkflowLog();
        // The logged command shows the arguments only, without the executable or
        // --literal-pathspecs.
        log.log("git " + String.join(" ", args));
        output.toString(StandardCharsets.UTF_8).lines().forEach(log::writeStdout);
        errors.toString(StandardCharsets.UTF_8).lines().forEach(log::writeStderr);
        if (exitCode != 0) {
            // Only a non-zero exit sets failure. Even empty stderr gives "", which is non-null, so
            // a failed add still stops the commit.
            failure = errors.toString(StandardCharsets.UTF_8).trim();
        }
    }
}
