package norterex;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The refs selected in the shown tab's refs pane as the actions read them: the primary item is a selected local branch
 * (the branch list's rows), the secondary item any other selected ref (a remote branch, a tag, the detached HEAD).
 */
public final class SelectionState {
    @Nullable
    private final RepoEvent event;
    @Nullable
    private final RefItem item;
    private final boolean busy;

    SelectionState(@Nullable RepoEvent event, boolean busy) {
        this.event = event;
        this.busy = busy;
        this.item = event != null ? event.getRefs().getSelectedItem() : null;
    }

    /** Whether a repository is shown with a selected ref. */
    public boolean isAvailable() {
        return item != null;
    }

    /** Whether the selected ref is what the repository has checked out. */
    public boolean isCurrent() {
        if (item == null || event == null) {
            return false;
        }
        if (item instanceof CurrentBranchItem branch && branch.isCurrent()) {
            return true;
        }
        final ConversationRef repository = event.getRepository();
        return repository.getBranch() != null ? Objects.equals(repository.getBranch(), item.getRef())
                : !item.getRef().isBranch() && item.getCommitId() != null && item.getCommitId().equals(repository.getHeadCommit());
    }

    /** Whether the window runs a command now. */
    public boolean isBusy() {
        return busy;
    }

    @Nullable
    public RefItem getPrimaryItem() {
        return item != null && item.getRef().isLocalBranch() ? item : null;
    }

    /** The one commit selected in the shown tab's graph, null unless exactly one is. */
    @Nullable
    public Keyed getSingle() {
        if (event == null || event.getCommitLog().getSelectedRows().size() != 1) {
            return null;
        }
        return event.getCommitLog().getSelectedRows().getFirst().getCommit();
    }

    /** The commits selected in the shown tab's graph, in row order. */
    @NotNull
    public List<GraphNode> getNodes() {
        return event == null ? List.of() : event.getCommitLog().getSelectedRows().stream()
                .map(row -> (GraphNode) row.getCommit()).filter(Objects::nonNull).toList();
    }

    /** The branch the graph's selection stands for, or null. */
    @Nullable
    public BranchSnapshot getBranch() {
        return event != null ? event.getCommitLog().getBranch() : null;
    }

    /** The selected ref, whichever kind it is. */
    @Nullable
    public RefItem getItem() {
        return item;
    }

    @Nullable
    public RefItem getSecondaryItem() {
        return item != null && !item.getRef().isLocalBranch() ? item : null;
    }
}
