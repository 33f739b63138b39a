package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Runs the git-flow tool ({@code git flow <command> <args>}) in a repository's work tree. */
public final class GitFlowRunner {
    @NotNull
    private final Repository7 repository;

    GitFlowRunner(@NotNull Repository7 repository) {
        this.repository = repository;
    }

    public void runGitFlow(@NotNull String command, @NotNull List<String> args, @NotNull CommandOutput output) throws RepositoryException {
        // git-flow runs without a terminal: git's editor (for a squash commit's message) takes the message as prepared
        List<String> arguments = new ArrayList<>(List.of("-c", "core.editor=true"));
        arguments.add("flow");
        arguments.add(command);
        arguments.addAll(args);
        repository.run(output, CancelToken.NONE, arguments.toArray(new String[0]));
    }
}
