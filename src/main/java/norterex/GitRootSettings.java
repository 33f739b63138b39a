package norterex;

import java.nio.file.Path;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/** The settings kept for each repository root (repositories.yml's gitRootSettingsSet): one "roots" entry per root, by its path. */
public final class GitRootSettings {
    @NotNull
    private final AgentEnvironment node;

    public GitRootSettings(@NotNull AgentEnvironment node) {
        this.node = node;
    }

    /** Removes the entries of the roots whose path the filter accepts. */
    public void removeRoots(@NotNull Predicate<Path> filter) {
        final ConfigList roots = node.getList("roots");
        if (roots != null) {
            roots.removeIf(entry -> {
                final Path path = SettingsAccess.getPath("path", entry);
                return path != null && filter.test(path);
            });
        }
    }
}
