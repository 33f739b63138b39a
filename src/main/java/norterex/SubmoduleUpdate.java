package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The pull part of a pull (after its fetch): the checked-out branch takes the fetched commits of the branch it tracks,
 * merged or rebased as the factory says.
 */
public final class SubmoduleUpdate {
    @NotNull
    private final SubmoduleUpdateFactory factory;
    @Nullable
    private final BranchRef2 branch;
    @Nullable
    private final BranchRef2 upstream;

    private SubmoduleUpdate(@NotNull SubmoduleUpdateFactory factory, @Nullable BranchRef2 branch, @Nullable BranchRef2 upstream) {
        this.factory = factory;
        this.branch = branch;
        this.upstream = upstream;
    }

    /** The pull of {@code branch} from {@code upstream}; null for either: the checked-out branch and the branch it tracks. */
    @NotNull
    public static SubmoduleUpdate create(@NotNull SubmoduleUpdateFactory factory, @NotNull Repository7 repository,
                                         @Nullable BranchRef2 branch, @Nullable BranchRef2 upstream) {
        return new SubmoduleUpdate(factory, branch, upstream);
    }

    /** Merges or rebases; fails with git's message (conflicts, local changes in the way) or if nothing is tracked. */
    public void run(@NotNull Repository7 repository, @NotNull ExecutionScope scope, @NotNull ErrorReporter dialogHost,
                    @NotNull CancelToken cancel) throws RepositoryException {
        final Repository6 store = repository.getConfig().getRepository();
        final ChangeLogEntry refs = ChangeLogEntry.read(store);
        final BranchRef2 local = branch != null ? branch : refs.getHead();
        if (local == null) {
            throw new RepositoryException("Pulling needs a checked-out branch.", "HEAD is detached.");
        }
        final BranchRef2 tracked = upstream != null ? upstream : refs.getTrackedBranch(local);
        if (tracked == null) {
            throw new RepositoryException("The branch '" + local.getShortName() + "' tracks no remote branch.",
                                          "Set the tracked branch first, then pull again.");
        }
        // nothing to pull while the branch has all of the tracked branch's commits
        final RelationKind relation = RevisionWalk.compare(refs.resolve(local), refs.resolve(tracked), new RevisionWalk(store));
        if (relation == RelationKind.equal || relation == RelationKind.ahead) {
            return;
        }
        scope.setText("Pulling " + tracked.getShortName() + " into " + local.getShortName());
        repository.run(scope.getOutput(), cancel, factory.createCommand(store.getConfig(), local.getShortName(), tracked.getShortName())
                .toArray(String[]::new));
    }
}
