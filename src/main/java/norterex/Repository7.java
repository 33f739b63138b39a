package norterex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A repository opened for commands: its configuration, and the git executable that changes it. */
public final class Repository7 implements AutoCloseable {
    private final @NotNull ClientEnvironmentFactory environments;
    private final @NotNull Config2 config;
    private final @NotNull Path git;

    Repository7(@NotNull ClientEnvironmentFactory environments, @NotNull Config2 config, @NotNull Path git) {
        this.environments = environments;
        this.config = config;
        this.git = git;
    }

    public @NotNull ClientEnvironmentFactory getClientEnvironments() {
        return environments;
    }

    public @NotNull Config2 getConfig() {
        return config;
    }

    /** Reads file versions of the repository through its filters, keeping the last {@code cacheSize} filtered ones. */
    public @NotNull CatFilterAccess getCatFilterAccess(@Nullable Integer cacheSize) {
        return new CatFilterAccess(config, cacheSize, new GitExecutable(git), environments, task -> Thread.ofVirtual().start(task), CancelToken.NONE);
    }

    /** Runs programs (e.g. a textconv command) with the git executable's folder on the path. */
    public @NotNull GitExecutable getRunner() {
        return new GitExecutable(git);
    }

    /** Runs the git-flow tool in the work tree. */
    public @NotNull GitFlowRunner getGitFlow() {
        return new GitFlowRunner(this);
    }

    public @NotNull RepositoryLocations getLocations() {
        return new RepositoryLocations(config.getGitDir());
    }

    /** The folder of the git executable, where git also finds its extensions such as git-flow. */
    public @Nullable Path getGitDir() {
        return git.toAbsolutePath().getParent();
    }

    public @NotNull GitBranches getBranches() {
        return new GitBranches(this);
    }

    public @NotNull WorkflowLog getWorkflowLog() {
        return new WorkflowLog(this);
    }

    public @NotNull GitWorktrees getWorktrees() {
        return new GitWorktrees(this);
    }

    /** The index, as files of the work tree are taken into it. */
    public @NotNull WorkTreeIndex getWorkTree() {
        return new WorkTreeIndex(this);
    }

    /** The index and the work tree's status of paths. */
    public @NotNull RepositoryIndex getRepositoryIndex() {
        return new RepositoryIndex(this);
    }

    public @NotNull WorkTreeStatus getWorkTreeStatus() {
        return new WorkTreeStatus(this);
    }

    /** Whether the work tree has no changes, staged or not, and no untracked files. */
    public boolean isClean(@NotNull CancelToken cancel) throws RepositoryException {
        return run(CommandOutput.NULL, cancel, "status", "--porcelain").isEmpty();
    }

    /** Runs git in the work tree; returns its output, and fails with its error output if it fails. */
    @NotNull String run(@NotNull CommandOutput out, @NotNull CancelToken cancel, @NotNull String... arguments) throws RepositoryException {
        List<String> command = new ArrayList<>(List.of(git.toString()));
        command.addAll(List.of(arguments));
        out.log("git " + String.join(" ", arguments));
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        int exitCode = new GitExecutable(git).run(command, config.getWorkTree(), stdout, stderr, null, Map.of(), cancel, StreamMode.DEFAULT);
        String output = stdout.toString(StandardCharsets.UTF_8);
        String errors = stderr.toString(StandardCharsets.UTF_8);
        output.lines().forEach(out::writeStdout);
        errors.lines().forEach(out::writeStderr);
        if (exitCode != 0) {
            throw new RepositoryException("git " + String.join(" ", arguments) + " failed with exit code " + exitCode + ".", errors.strip());
        }
        return output;
    }

    /** Fetches from the repository's remotes. */
    public @NotNull RemoteFetcher getFetcher() {
        return new RemoteFetcher(this);
    }

    /** Moves local branches to other commits. */
    public @NotNull BranchUpdater getBranchUpdater() {
        return new BranchUpdater(this);
    }

    /** Deletes local branches. */
    public @NotNull BranchPruner getBranchPruner() {
        return new BranchPruner(this);
    }

    /** The top folder of the work tree, where the submodules of the repository are found. */
    public @NotNull Path getRootTree() {
        return config.getWorkTree();
    }

    /**
     * Runs git in the work tree with the environment of a command that talks to remotes (the program's SSH relay and
     * askpass helpers); returns its output and error output, and fails with the error output if git fails.
     */
    @NotNull ChangeBatch<String, String> runWithHelpers(@NotNull CancelToken cancel, @NotNull String... arguments) throws RepositoryException {
        GitCommandEnvironment environment = environments.createCommandEnvironment();
        try {
            List<String> command = new ArrayList<>(List.of(git.toString()));
            Map<String, Object> settings = new LinkedHashMap<>();
            environment.fillConfig(settings);
            settings.forEach((key, values) -> ((List<?>) values).forEach(value -> command.addAll(List.of("-c", key + "=" + value))));
            command.addAll(List.of(arguments));
            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            int exitCode = new GitExecutable(git).run(command, config.getWorkTree(), stdout, stderr, null, environment.getEnvironment(),
                                                      environment.wrapCancelToken(cancel), StreamMode.DEFAULT);
            String errors = stderr.toString(StandardCharsets.UTF_8);
            if (exitCode != 0) {
                if (environment.isAskPassCancelled()) {
                    throw new GraphCancelledException();
                }
                throw new RepositoryException("git " + String.join(" ", arguments) + " failed with exit code " + exitCode + ".", errors.strip());
            }
            return new ChangeBatch<>(stdout.toString(StandardCharsets.UTF_8), errors);
        } finally {
            environment.close(new CommandContext() {
            });
        }
    }

    /** The branch HEAD is on; null when HEAD is detached. */
    public @Nullable BranchRef2 getHeadBranch() {
        try {
            String name = run(CommandOutput.NULL, CancelToken.NONE, "symbolic-ref", "-q", "HEAD").strip();
            return name.isEmpty() ? null : BranchRef2.of(name);
        } catch (RepositoryException e) {
            return null;
        }
    }

    /**
     * The diff from base to target (null: to the index, what is staged), at most maxBytes long (a longer diff is cut there),
     * with the given context lines (null: git's default), limited to the paths if given.
     */
    public @NotNull byte[] readDiff(@NotNull CommitId base, @Nullable CommitId target, @Nullable List<String> paths, int maxBytes,
                                    @Nullable Integer contextLines) throws RepositoryException {
        List<String> args = new ArrayList<>(List.of("diff", "--no-color", "--no-ext-diff"));
        if (contextLines != null) {
            args.add("-U" + contextLines);
        }
        if (target == null) {
            args.add("--cached");
        }
        args.add(base.toHexString());
        if (target != null) {
            args.add(target.toHexString());
        }
        if (paths != null) {
            args.add("--");
            args.addAll(paths);
        }
        List<String> command = new ArrayList<>(List.of(git.toString()));
        command.addAll(args);
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        int exitCode = new GitExecutable(git).run(command, config.getWorkTree(), stdout, stderr, null, Map.of(), CancelToken.NONE, StreamMode.DEFAULT);
        if (exitCode != 0) {
            throw new RepositoryException("git " + String.join(" ", args) + " failed with exit code " + exitCode + ".",
                                          stderr.toString(StandardCharsets.UTF_8).strip());
        }
        byte[] diff = stdout.toByteArray();
        return diff.length > maxBytes ? java.util.Arrays.copyOf(diff, maxBytes) : diff;
    }

    /** Writes new messages of the repository's stashes. */
    @NotNull
    public StashWriter getStashWriter() {
        return new StashWriter(this);
    }

    @Override
    public void close() {
        config.closeRepository();
    }
}
