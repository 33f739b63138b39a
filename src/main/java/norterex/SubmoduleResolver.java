package norterex;

import java.nio.file.Files;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Finds the submodules of a repository: the paths its .gitmodules file names. */
public final class SubmoduleResolver {
    @NotNull
    private final Repository7 repository;

    private SubmoduleResolver(@NotNull Repository7 repository) {
        this.repository = repository;
    }

    @NotNull
    public static SubmoduleResolver of(@NotNull Repository7 repository) {
        return new SubmoduleResolver(repository);
    }

    /** The submodules' paths; none without a .gitmodules file. */
    @NotNull
    List<String> getPaths() {
        if (!Files.isRegularFile(repository.getRootTree().resolve(".gitmodules"))) {
            return List.of();
        }
        try {
            return repository.run(CommandOutput.NULL, CancelToken.NONE, "config", "--file", ".gitmodules", "--get-regexp", "\\.path$")
                    .lines().map(line -> line.substring(line.indexOf(' ') + 1)).toList();
        } catch (RepositoryException e) {
            // git config fails (exit code 1) when the file names no submodule path
            return List.of();
        }
    }

    @NotNull
    Repository7 getRepository() {
        return repository;
    }
}
