package norterex;

import java.nio.file.Path;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Opens the repository that a path given to the program lies in, in a main window. */
public final class OpenPathAction extends BackgroundAction {
    @NotNull
    private final Path path;
    private final boolean exact;
    @Nullable
    private final String commit;
    @NotNull
    private final AppContext context;

    public OpenPathAction(@NotNull Path path, boolean exact, @Nullable String commit, @NotNull AppContext context,
                          @NotNull DisposableTarget target) {
        super(target);
        this.path = path;
        this.exact = exact;
        this.commit = commit;
        this.context = context;
    }

    /**
     * The working tree the path lies in (the path itself if {@code exact}), the path in it and the commit that
     * {@code commit} names; null if the path lies in no repository.
     */
    @Nullable
    public static PathLocation locate(@NotNull Path path, boolean exact, @NotNull AppContext context,
                                      @NotNull ErrorReporter reporter, @Nullable String commit)
            throws RepositoryException {
        final FileSystemAccess fileSystem = FileSystemAccess.create(null, null);
        final Path file = path.toAbsolutePath().normalize();
        final Path root = exact
                ? Repository6.isValidWorkingTree(file, fileSystem) ? file : null
                : Repository6.findValidWorkingTree(file, fileSystem);
        if (root == null) {
            return null;
        }
        CommitId commitId = null;
        if (commit != null && !commit.isEmpty()) {
            try (Repository6 repository = Repository6.openDetached(root, fileSystem)) {
                commitId = Repository6.resolveCommit(commit, repository);
            }
        }
        return new PathLocation(root, RelativePath.of(root.relativize(file).toString().replace('\\', '/')), commitId);
    }

    @Nullable
    @Override
    protected EdtTask execute(@NotNull Action3 progress, @NotNull CancelToken cancel, @NotNull ErrorReporter reporter)
            throws RepositoryException {
        final PathLocation location = locate(path, exact, context, reporter, commit);
        final Repository5 repository = location != null
                ? RepositoryLoader.load(location.getPath(), context.getState().getRepoMap())
                : null;
        if (repository == null) {
            return owner -> ErrorDialogs.showError("sgMainFramePathNotLocatedInRepository", "Open",
                    path + " is not located in a repository.", null, false, owner);
        }
        // in the window a second start with the path takes
        final MainFrameController controller = (MainFrameController) MainFrameListener.CURRENT.get();
        return owner -> controller.showRepo(repository, controller.getTabFor(repository, controller.getDefaultMode()), false, true);
    }
}
