/*
 * Starts an external program without waiting for it: start hands a ToolTask built from this runner
 * to the executor, and runTask builds a process from the command array in the given directory,
 * sharing the parent's standard streams. Only a failure to start is reported, as an error dialog
 * run through Cleanup.asyncExec rather than on the executor's thread; the program's exit is not
 * watched.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/** Runs an external tool's command in a folder in the background ({@link ToolTask}); a tool that can't start is reported. */
final class ToolRunner {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.tools");

    @NotNull
    private final Tool tool;
    @NotNull
    private final String[] command;
    @NotNull
    private final Path directory;
    @NotNull
    private final ErrorReporter reporter;

    ToolRunner(@NotNull Tool tool, @NotNull String[] command, @NotNull Path directory, @NotNull ErrorReporter reporter) {
        this.tool = tool;
        this.command = command;
        this.directory = directory;
        this.reporter = reporter;
    }

    void start(@NotNull Executor executor) {
        executor.execute(new ToolTask(this));
    }

    static void runTask(@NotNull ToolRunner owner) {
        try {
            LOG.info("Running tool " + owner.tool + " in " + owner.directory);
            // The process's output is not read here; inheritIO sends it to the application's own
            // streams.
            new ProcessBuilder(owner.command).directory(owner.directory.toFile()).inheritIO().start();
        } catch (IOException e) {
            Cleanup.asyncExec(() -> ErrorDialogs.showError("stdToolFailed", owner.tool.getLabel(), "The tool could not be started.",
                                                           e.getMessage(), false, owner.reporter));
        }
    }
}
