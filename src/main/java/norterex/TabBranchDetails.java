/*
 * Answers the branch-details questions for a standard window by reading the current RepoEvent from
 * the StateProvider on each call: its graph's selected row and its selected refs. Nothing is
 * cached, so each answer follows the tab's selection at call time. Without an event the queries
 * give null, an empty set or false; getReader alone requires an event.
 */
package norterex;

import java.util.LinkedHashSet;
import java.util.Set;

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
        // No event or no selected row means no commit.
        if (entry == null) {
            return null;
        }
        // the working tree's row has no commit of its own: it stands for the HEAD commit below it
        final CommitId commit = entry.getKey() != null ? entry.getKey() : includeWorkingTree ? event.getRepository().getHeadCommit() : null;
        // A working-tree row with includeWorkingTree false, or with no HEAD commit, gives null.
        return commit != null ? new SelectedCommit(commit) : null;
    }

    @Override
    public boolean hasRepository() {
        return stateProvider.getEvent() != null;
    }

    @Override
    public boolean isCommitItem() {
        final CommitEntry entry = getSelectedEntry();
        return entry != null && entry.getKey() != null;
    }

    @Override
    public boolean isHeadItem() {
        final CommitEntry entry = getSelectedEntry();
        // A working-tree row (null key) always counts as HEAD; a commit row counts when its id
        // equals the HEAD commit. A non-null entry implies an event, so the notNull holds.
        return entry != null && (entry.getKey() == null || entry.getKey().equals(Check.notNull(stateProvider.getEvent()).getRepository().getHeadCommit()));
    }

    @Override
    public boolean canCheckout(boolean detached) {
        // Checking out a commit row needs a detached checkout or a local branch among the selected
        // refs at that commit.
        return isCommitItem() && (detached || getSelection().getLocalBranch() != null);
    }

    @NotNull
    @Override
    public DetailsSelection getSelection() {
        // Evaluated on each call of getLocalBranch: the first local branch among the selected
        // refs, in their order, or null.
        return () -> getSelectedRefs().stream().filter(item -> item.getRef().isLocalBranch()).findFirst().orElse(null);
    }

    @NotNull
    @Override
    public Set<RefItem> getSelectedRefs() {
        final RepoEvent event = stateProvider.getEvent();
        final CommitEntry entry = getSelectedEntry();
        // A working-tree row has no commit, so no refs match it.
        if (event == null || entry == null || entry.getKey() == null) {
            return Set.of();
        }
        final Set<RefItem> refs = new LinkedHashSet<>();
        for (Object item : event.getRefs().getSelectedItems()) {
            // Keeps only selected refs that point at the selected commit, in the order
            // getSelectedItems gives them, without duplicates.
            if (item instanceof RefItem ref && entry.getKey().equals(ref.getCommitId())) {
                refs.add(ref);
            }
        }
        return refs;
    }

    @NotNull
    @Override
    public RepositoryView getRepository() {
        // The view reads the event again on each call, so it follows the tab's repository and
        // gives null while none is shown.
        return () -> {
            final RepoEvent event = stateProvider.getEvent();
            return event != null ? event.getRepository() : null;
        };
    }

    // the graph's selected row, null without one
    @Nullable
    private CommitEntry getSelectedEntry() {
        final RepoEvent event = stateProvider.getEvent();
        return event != null ? event.getCommitLog().getSelectedCommit() : null;
    }

    @NotNull
    @Override
    public ObjectReader getReader() {
        // Precondition: a repository is shown, as hasRepository tells.
        return Check.notNull(stateProvider.getEvent()).getRepository();
    }

    @NotNull
    @Override
    public RelativePath getPath() {
        return RelativePath.ROOT;
    }
}
