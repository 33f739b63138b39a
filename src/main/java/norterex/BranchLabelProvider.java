/*
 * Supplies each row's description text to the table, taken from the owning panel's renderer so
 * that descriptions match how rows are drawn.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class BranchLabelProvider extends TableRowDescriber<BranchListRow> {
    @Override
    protected @NotNull String describe(final @NotNull BranchListRow item) {
        return owner.renderer.describeFully(item);
    }

    BranchLabelProvider(BranchListPanel branchListPanel, String s, TableView tableView) {
        super(s, tableView);
        this.owner = branchListPanel;
    }

    final BranchListPanel owner;
}
