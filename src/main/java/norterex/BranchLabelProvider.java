package norterex;

import org.jetbrains.annotations.NotNull;

class BranchLabelProvider extends LabelColumn<BranchListRow> {
    @Override
    protected @NotNull String getLabel(final @NotNull BranchListRow item) {
        return owner.renderer.getLabel(item);
    }

    BranchLabelProvider(BranchListPanel branchListPanel, String s, TableView tableView) {
        super(s, tableView);
        this.owner = branchListPanel;
    }

    final BranchListPanel owner;
}
