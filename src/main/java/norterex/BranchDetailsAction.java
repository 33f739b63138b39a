package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An action on the item it was made for (its back reference): enabled while the item has a repository and the action
 * applies to it; performing it runs {@link #logTarget} on the item.
 */
abstract class BranchDetailsAction extends Action2 {
    @NotNull
    private final BranchDetailsItem backref;

    protected BranchDetailsAction(@NotNull BranchDetailsItem backref) {
        this.backref = backref;
    }

    protected abstract boolean isApplicable(@NotNull BranchDetailsItem item);

    protected abstract void logTarget(@NotNull BranchDetailsItem target);

    /** Whether the action opens the item's working tree rather than its commits. */
    protected boolean isWorkingTree() {
        return false;
    }

    /** Tells the menu items and buttons showing the action to read its state again. */
    protected final void update() {
        refresh();
    }

    @Override
    protected boolean isEnabled() {
        return backref.hasRepository() && isApplicable(backref);
    }

    @Override
    protected void execute() {
        logTarget(backref);
    }
}
