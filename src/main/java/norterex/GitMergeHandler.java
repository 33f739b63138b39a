package norterex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's merge as a MergeHandler: git merges the refs of a request into the current branch of its repository
 * (without an editor for the message), with the given variables in its environment; a failed merge (conflicts, local
 * changes in the way) shows git's message. Text files are read with their repository's encoding and line separators.
 */
final class GitMergeHandler implements MergeHandler {
    @NotNull
    private final AppContext app;

    GitMergeHandler(@NotNull AppContext app) {
        this.app = app;
    }

    @NotNull
    @Override
    public TextFileSupport createTextFileSupport(@NotNull TreeKey key, boolean useAttributes, boolean preferAttributeEncoding) {
        try (Repository7 repository = RepoService.createClientFactory(app).createClientEnvironment(key.getReader())) {
            return TextFileSupport.create(key, useAttributes, preferAttributeEncoding, repository.getConfig());
        }
    }

    /** Merges the branch the key's repository's current branch tracks into it; nothing is left to do on the UI thread. */
    @Nullable
    @Override
    public EdtTask merge(@NotNull TreeKey key, @NotNull ErrorReporter reporter) throws RepositoryException {
        try (Repository7 repository = RepoService.createClientFactory(app).createClientEnvironment(key.getReader())) {
            repository.run(CommandOutput.NULL, CancelToken.NONE, "merge", "--no-edit", "@{upstream}");
        }
        return null;
    }

    /** Merges off the UI thread; then runs onDone on the UI thread, or shows git's message. */
    @Override
    public void merge(@NotNull MergeRequest options, @NotNull Map<EnvVar, String> envVars, @NotNull ErrorReporter reporter, @NotNull Runnable onDone) {
        Thread.ofVirtual().start(() -> {
            if (run(options, envVars, CommandOutput.NULL, reporter)) {
                Cleanup.asyncExec(onDone);
            }
        });
    }

    /** Merges in this thread, git's output going to the output. */
    @Override
    public void merge(@NotNull MergeRequest options, @NotNull Map<EnvVar, String> envVars, @NotNull CommandOutput output, @NotNull ErrorReporter reporter) {
        run(options, envVars, output, reporter);
    }

    private boolean run(@NotNull MergeRequest options, @NotNull Map<EnvVar, String> envVars, @NotNull CommandOutput output,
                        @NotNull ErrorReporter reporter) {
        final Path git = app.getConfig().getGitSettings().getExecutableOrDefault();
        final List<String> command = new ArrayList<>(List.of(git.toString(), "merge", "--no-edit"));
        options.refs().forEach(ref -> command.add(ref.getShortName()));
        final Map<String, String> environment = new LinkedHashMap<>();
        envVars.forEach((variable, value) -> environment.put(variable.name(), value));
        output.log(String.join(" ", command.subList(1, command.size())));
        final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        String failure;
        try {
            final int exitCode = new GitExecutable(git).run(command, options.root(), stdout, stderr, null, environment, CancelToken.NONE,
                                                            StreamMode.DEFAULT);
            stdout.toString(StandardCharsets.UTF_8).lines().forEach(output::writeStdout);
            stderr.toString(StandardCharsets.UTF_8).lines().forEach(output::writeStderr);
            failure = exitCode == 0 ? null : (stdout + "\n" + stderr).strip();
        } catch (RepositoryException e) {
            failure = e.getMessage();
        }
        if (failure == null) {
            return true;
        }
        final String details = failure;
        final String merged = options.refs().stream().map(ref -> "'" + ref.getDisplayName() + "'").collect(Collectors.joining(", "));
        Cleanup.asyncExec(() -> ErrorDialogs.showError("stdMergeFailed", "Merge", "The merge of " + merged + " failed.", details, false, reporter));
        return false;
    }
}
