package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Passes what a git fetch wrote on: its lines (the updated refs) to the task's output, the last one to a progress. */
public final class FetchReporter {
    @NotNull
    private final CommandOutput output;
    @Nullable
    private final Action3 progress;
    private final boolean withProgressLines;

    public FetchReporter(@NotNull CommandOutput output, @Nullable Action3 progress, boolean withProgressLines) {
        this.output = output;
        this.progress = progress;
        this.withProgressLines = withProgressLines;
    }

    /** Notes the command line of the fetch in the task's output. */
    void log(@NotNull String command) {
        output.log(command);
    }

    /** git fetch writes its ref updates and progress to stderr; progress lines are skipped unless asked for. */
    void report(@NotNull String stdout, @NotNull String stderr) {
        stdout.lines().forEach(output::writeStdout);
        final List<String> lines = stderr.lines()
                .filter(line -> withProgressLines || !line.matches("^(remote: )?[A-Za-z ]+:\\s+\\d+%.*"))
                .toList();
        lines.forEach(output::writeStderr);
        if (progress != null && !lines.isEmpty()) {
            progress.setText(lines.getLast());
        }
    }
}
