package norterex;

import org.jetbrains.annotations.NotNull;

/** Takes the left (or right) side of the current change into the merge result. */
final class TakeSideAction extends Action2 {
    @NotNull
    private final AbstractMergePanel window;
    private final boolean left;

    TakeSideAction(@NotNull AbstractMergePanel window, boolean left) {
        super(left ? "Take Left" : "Take Right");
        this.window = window;
        this.left = left;
    }

    @Override
    protected void execute() {
        window.applyChange(left);
        window.refreshAll();
    }
}
