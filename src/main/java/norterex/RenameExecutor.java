package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A special log of a repository's lane graph (e.g. the quick lookup of one commit): whether it is on, the rows, lanes and
 * title it builds, and the paths it is about.
 */
public interface RenameExecutor {
    boolean isEnabled();

    BootConfig execute(@NotNull ShownRefs roots, @Nullable CommitId head, LogContext context, @NotNull LaneGraph graph,
                       CommitInfoLoader infoLoader, @NotNull HiddenCommits hiddenCommits, @NotNull RefInfoLoader refLoader,
                       @NotNull NotesLoader notesLoader, @NotNull CommitGraphOps nodeFactory) throws RepositoryException;

    @NotNull
    Set getFilePaths();
}
