/*
 * Dialog action that lets the user pick which branches the graph shows, and serves as the
 * BranchFilter for a BranchSelection by passing each filter question to a ShownBranchesFilter.
 * Every query first checks whether that filter is active; while it is not, nodes are neither shown
 * nor accepted, no state is reported and trees are left unchanged.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BranchFilterAction extends DialogAction implements BranchFilter {

    @NotNull
    private final ShownBranchesFilter filter;

    @NotNull
    private final BranchSelection branchSelection;

    protected BranchFilterAction(@NotNull ShownBranchesFilter filter, @NotNull BranchSelection branchSelection, @NotNull DialogProvider dialogProvider) {
        super(268437616, "sgLogGraphRootSwitch", "Select shown branches", "Select the branches for which to show commits in the graph.", null, dialogProvider);
        this.filter = filter;
        this.branchSelection = branchSelection;
        // Hands this action to the selection as its filter during construction, so the selection
        // can query it as soon as the action exists.
        this.branchSelection.setFilter(this);

        setTitle("Select Branches");
    }

    @Override
    public boolean isShown(@NotNull BranchNode node) {
        return filter.isActive() && filter.isShownBranch(node);
    }

    @Nullable
    @Override
    public Boolean getFilterState(@NotNull BranchNodeContainer nodeContainer) {
        // Null means no filter is active, which callers can tell apart from the true or false
        // state the filter reports.
        if (!filter.isActive()) {
            return null;
        }
        return filter.getState(nodeContainer);
    }

    @Override
    public boolean accepts(@NotNull BranchNodeContainer nodeContainer) {
        return filter.isActive() && filter.accepts(nodeContainer);
    }

    @Override
    public final void applyFilter(@NotNull BranchNodeTree nodeTree) {
        if (!filter.isActive()) {
            return;
        }
        filter.apply(nodeTree);
    }

    @Override
    protected final void performAction(@NotNull DialogContext context) {
        // Opens the branch dialog with a cancel button and applies the filter to the tree that
        // call returns.
        applyFilter(context.createButton(new ActionDialog(this, DisplayHolder.getDisplay(), -1), DialogButton.CANCEL));
    }

    @Override
    protected final void setSelectable(boolean selectable) {
    }

    protected final BranchSelection getBranchSelection() {
        return branchSelection;
    }
}
