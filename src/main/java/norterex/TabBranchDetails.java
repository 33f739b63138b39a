package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The branch-details item of a standard window: the repository of the tab it shows, with the commit selected in that
 * tab's graph. As a key it names the repository's top folder, for the log opener.
 */
final class TabBranchDetails implements BranchDetailsItem, TreeKey {
    @NotNull
    private final StateProvider stateProvider;

    TabBranchDetails(@NotNull StateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    @Nullable
    @Override
    public SelectedCommit getSelectedCommit(boolean includeWorkingTree) {
        final RepoEvent event = stateProvider.getEvent();
        final CommitEntry entry = event != null ? event.getCommitLog().getSelectedCommit() : null;
        if (entry == null) {
            return null;
        }
        // the working tree's row has no commit of its own: it stands for the HEAD commit below it
        final CommitId commit = entry.getKey() != null ? entry.getKey() : includeWorkingTree ? event.getRepository().getHeadCommit() : null;
        return commit != null ? new SelectedCommit(commit) : null;
    }

    @Override
    public boolean hasRepository() {
        return stateProvider.getEvent() != null;
    }

    @NotNull
    @Override
    public ObjectReader getReader() {
        return Check.notNull(stateProvider.getEvent()).getRepository();
    }

    @NotNull
    @Override
    public RelativePath getPath() {
        return RelativePath.ROOT;
    }
}
