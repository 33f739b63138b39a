/*
 * Runs git for subclasses in the repository's work tree, either once or in batches of paths. Every
 * run builds its command line from the git executable, then one -c key=value pair for each value
 * the per-run environment puts into its config map, then the caller's arguments. It captures
 * stdout and stderr fully in memory and forwards them line by line to the output. It closes the
 * environment afterwards whether git succeeded or not.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the commands that run the git executable in a repository. Each run gets its own
 * {@link GitCommandEnvironment}, which points git's SSH and askpass helpers at the running program.
 */
public abstract class GitCommand {
    protected static final Logger LOG = LoggerFactory.getLogger("norterex.git");
    /**
     * Default batch size for runOnPaths, which bounds the length of each command line.
     */
    private static final int PATHS_PER_RUN = 100;

    @NotNull
    private final GitContext context;
    @NotNull
    private final CommandContext commandContext;

    protected GitCommand(@NotNull GitContext context, @NotNull CommandContext commandContext) {
        this.context = context;
        this.commandContext = commandContext;
    }

    @NotNull
    protected final GitContext getContext() {
        return context;
    }

    @NotNull
    protected final ObjectReader getObjectReader() {
        return context.getObjectReader();
    }

    protected final void runOnPaths(@NotNull CommandLine2 commandLine, @NotNull List<RelativePath> paths, @NotNull CommandOutput output,
                                    @NotNull Action3 progress) throws RepositoryException {
        runOnPaths(commandLine, paths, output, progress, PATHS_PER_RUN);
    }

    /** Runs the command on the paths, at most {@code pathsPerRun} of them at a time. */
    protected final void runOnPaths(@NotNull CommandLine2 commandLine, @NotNull List<RelativePath> paths, @NotNull CommandOutput output,
                                    @NotNull Action3 progress, int pathsPerRun) throws RepositoryException {
        // With 250 paths and a batch of 100, the runs cover paths 0–99, 100–199 and 200–249, and
        // progress is reported as 100, 200 and 250 of 250. An empty list runs git zero times and
        // reports no progress.
        for (int start = 0; start < paths.size(); start += pathsPerRun) {
            // A fresh copy of the base arguments for each batch, so paths from an earlier batch
            // never carry over.
            List<String> arguments = new ArrayList<>(commandLine.getArguments());
            // The -- separator makes git read every following word as a path, even one that looks
            // like an option or a revision.
            arguments.add("--");
            for (RelativePath path : paths.subList(start, Math.min(paths.size(), start + pathsPerRun))) {
                arguments.add(path.getPath());
            }
            run(arguments, output);
            progress.setProgress(Math.min(paths.size(), start + pathsPerRun), paths.size());
        }
    }

    /** Runs git in the work tree and passes its output on; fails with git's error output if git fails. */
    protected final void run(@NotNull CommandLine2 commandLine, @NotNull CommandOutput output) throws RepositoryException {
        run(commandLine.getArguments(), output);
    }

    private void run(@NotNull List<String> arguments, @NotNull CommandOutput output) throws RepositoryException {
        output = LoggingCommandOutput.wrap(output);
        // A new environment for each run gives each git process its own id; the finally block
        // closes it even when building the command or running git throws.
        GitCommandEnvironment environment = context.createEnvironment();
        try {
            List<String> command = new ArrayList<>(List.of(context.getGitExecutable().toString()));
            Map<String, Object> config = new LinkedHashMap<>();
            environment.fillConfig(config);
            // Each config value must be a List, or the cast fails; a key with two values yields
            // two -c pairs, in the insertion order that the LinkedHashMap keeps.
            config.forEach((key, values) -> {
                for (Object value : (List<?>) values) {
                    command.add("-c");
                    command.add(key + "=" + value);
                }
            });
            command.addAll(arguments);
            // Only the arguments are logged, not the executable path or the -c pairs.
            output.log("git " + String.join(" ", arguments));
            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            // Git gets no standard input and runs in the object reader's path; its cancel token is
            // whatever the environment makes of CancelToken.NONE.
            int exitCode = new GitExecutable(context.getGitExecutable()).run(command, getObjectReader().getPath(), stdout, stderr, null,
                    environment.getEnvironment(), environment.wrapCancelToken(CancelToken.NONE), StreamMode.DEFAULT);
            String errors = stderr.toString(StandardCharsets.UTF_8);
            stdout.toString(StandardCharsets.UTF_8).lines().forEach(output::writeStdout);
            errors.lines().forEach(output::writeStderr);
            if (exitCode != 0) {
                // A failed exit after the user cancelled the askpass prompt is reported as a
                // cancellation rather than as a repository error.
                if (environment.isAskPassCancelled()) {
                    throw new GraphCancelledException();
                }
                // The message names the arguments and the exit code; git's error output, stripped,
                // goes along as the detail.
                throw new RepositoryException("git " + String.join(" ", arguments) + " failed with exit code " + exitCode + ".",
                        errors.strip());
            }
        } finally {
            environment.close(commandContext);
        }
    }
}
