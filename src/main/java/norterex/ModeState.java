package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The selected mode with its selected commit and branch, and the target the model asks for: the mode to switch to, and
 * HEAD's commit and branch.
 */
public final class ModeState {
    @NotNull
    private ViewType selectedMode = ViewType.history;
    @Nullable
    private CommitEntry selectedNode;
    @Nullable
    private CommitRef selectedHead;
    @Nullable
    private BranchRef2 selectedBranch;
    @Nullable
    private BranchRef2 selectedTag;

    @Nullable
    private ViewType targetMode;
    @Nullable
    private CommitRef targetHead;
    @Nullable
    private BranchRef2 targetBranch;
    @Nullable
    private BranchTrackingMap branches;

    @NotNull
    public ViewType getSelectedMode() {
        return selectedMode;
    }

    @Nullable
    public CommitEntry getSelectedNode() {
        return selectedNode;
    }

    @Nullable
    public CommitRef getSelectedHead() {
        return selectedHead;
    }

    @Nullable
    public BranchRef2 getSelectedBranch() {
        return selectedBranch;
    }

    @Nullable
    public ViewType getTargetMode() {
        return targetMode;
    }

    @Nullable
    public CommitRef getTargetHead() {
        return targetHead;
    }

    @Nullable
    public BranchRef2 getTargetBranch() {
        return targetBranch;
    }

    /** The repository's branches with their upstreams, as of the last model. */
    @Nullable
    public BranchTrackingMap getBranches() {
        return branches;
    }

    /**
     * Selects the mode and the commit shown in it; true if the mode changed. A reached target mode is done.
     */
    public boolean setMode(@NotNull ViewType mode, @Nullable CommitEntry node) {
        selectedNode = node;
        if (mode == targetMode) {
            targetMode = null;
        }
        if (mode == selectedMode) {
            return false;
        }
        selectedMode = mode;
        return true;
    }

    public void updateSelections(@Nullable CommitRef node, @Nullable BranchRef2 branch, @Nullable BranchRef2 tag) {
        selectedHead = node;
        selectedBranch = branch;
        selectedTag = tag;
    }

    public void updateUiState(@Nullable CommitRef node, @Nullable BranchRef2 branch, @Nullable BranchRef2 tag) {
        updateSelections(node, branch, tag);
    }

    /**
     * Takes HEAD's commit and branch as the target; a mode the repository has nothing for (no stashes, tags or reflog)
     * falls back to the history.
     */
    public void updateFromModel(@Nullable CommitRef currentNode, @NotNull BranchRef2 branch, @Nullable CommitId head,
                                @NotNull BranchTrackingMap branches, boolean hasStashes, boolean hasTags, boolean hasReflog,
                                @Nullable ViewType targetMode) {
        targetHead = currentNode != null ? currentNode : head != null ? new CommitRef(head) : null;
        targetBranch = branch;
        this.branches = branches;
        if (targetMode != null) {
            this.targetMode = targetMode;
        }
        ViewType mode = this.targetMode != null ? this.targetMode : selectedMode;
        if (mode == ViewType.stashes && !hasStashes || mode == ViewType.refs && !hasTags || mode == ViewType.reflog && !hasReflog) {
            this.targetMode = ViewType.history;
        }
    }

    /** A copy of the state as it is now: the state ModeSelectionController.apply() hands on. */
    @NotNull
    public ModeState copy() {
        ModeState copy = new ModeState();
        copy.selectedMode = selectedMode;
        copy.selectedNode = selectedNode;
        copy.selectedHead = selectedHead;
        copy.selectedBranch = selectedBranch;
        copy.selectedTag = selectedTag;
        copy.targetMode = targetMode;
        copy.targetHead = targetHead;
        copy.targetBranch = targetBranch;
        copy.branches = branches;
        return copy;
    }

    public void reset() {
        selectedMode = ViewType.history;
        selectedNode = null;
        selectedHead = null;
        selectedBranch = null;
        selectedTag = null;
        targetMode = null;
        targetHead = null;
        targetBranch = null;
        branches = null;
    }
}
