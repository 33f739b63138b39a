package norterex;

import org.jetbrains.annotations.NotNull;

/** Undoes the focused pane's last edit (the compare window's Edit > Undo). */
final class ActionFactory1 extends Action2 {
    @NotNull
    private final AbstractMergePanel window;

    ActionFactory1(@NotNull AbstractMergePanel window) {
        super("Undo");
        this.window = window;
    }

    @Override
    protected void execute() {
        window.getActivePane().undo();
        window.refreshAll();
    }
}
