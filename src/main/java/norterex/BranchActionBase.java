package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An action on the branches of the branch-details item it was made for: enabled while the item has a repository and
 * the action accepts it. By default it accepts the HEAD item and merges the branch its current branch tracks into it
 * (through its runner); {@code confirm}: after the user agrees.
 */
abstract class BranchActionBase extends Action2 {
    @NotNull
    private final BranchActionRunner runner;
    @NotNull
    private final BranchDetailsItem backref;
    private final boolean confirm;

    protected BranchActionBase(@NotNull BranchActionRunner runner, @NotNull BranchDetailsItem backref, boolean confirm) {
        this.runner = runner;
        this.backref = backref;
        this.confirm = confirm;
    }

    protected boolean accepts(@NotNull BranchDetailsItem item) {
        return item.isHeadItem();
    }

    protected void applyBranches(@NotNull BranchDetailsItem target) {
        runner.mergeTracked(target);
    }

    /** Tells the menu items and buttons showing the action to read its state again. */
    protected final void update() {
        refresh();
    }

    @Override
    protected boolean isEnabled() {
        return backref.hasRepository() && accepts(backref);
    }

    @Override
    protected void execute() {
        if (!confirm) {
            applyBranches(backref);
            return;
        }
        new ConfirmDialog("stdBranchAction", getText(), getText() + "?", null, getText(), false, Cleanup.getErrorReporter()).show(option -> {
            if (option == ConfirmDialog.CONFIRMED) {
                applyBranches(backref);
            }
        });
    }
}
