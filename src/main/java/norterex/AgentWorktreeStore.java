package norterex;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The work trees the program makes itself: the agents' work trees, kept in their storage (a "norterex/agent" folder,
 * as AgentPaths lays it out). The repository windows leave them out; deleting one removes it with git.
 */
public final class AgentWorktreeStore implements WorktreeStore {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.worktree.store");

    @NotNull
    private final Supplier<Path> git;

    /** @param git the configured git executable, null while none is */
    public AgentWorktreeStore(@NotNull Supplier<@Nullable Path> git) {
        this.git = git;
    }

    @Override
    public boolean isIgnored(@NotNull Path path) {
        for (Path cursor = path.toAbsolutePath().normalize(); cursor != null; cursor = cursor.getParent()) {
            final Path name = cursor.getFileName();
            final Path parent = cursor.getParent();
            final Path parentName = parent != null ? parent.getFileName() : null;
            if (name != null && name.toString().equals("agent") && parentName != null && parentName.toString().equals("norterex")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void delete(@NotNull Path path) {
        final Path configured = git.get();
        final Path executable = configured != null ? configured : Path.of("git");
        final Path worktree = path.toAbsolutePath().normalize();
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        try {
            final int exitCode = new GitExecutable(executable).run(
                    List.of(executable.toString(), "worktree", "remove", "--force", worktree.toString()), worktree,
                    OutputStream.nullOutputStream(), errors, null, Map.of(), CancelToken.NONE, StreamMode.DEFAULT);
            if (exitCode != 0) {
                LOG.warn("Could not remove the work tree " + worktree + ": " + errors.toString(StandardCharsets.UTF_8).trim());
            }
        } catch (RepositoryException e) {
            LOG.warn("Could not remove the work tree " + worktree, e);
        }
    }
}
