package norterex;

import org.jetbrains.annotations.NotNull;

/** Redoes the focused pane's edit undone last (Edit > Redo). */
final class ActionFactory2 extends Action2 {
    @NotNull
    private final AbstractMergePanel window;

    ActionFactory2(@NotNull AbstractMergePanel window) {
        super("Redo");
        this.window = window;
    }

    @Override
    protected void execute() {
        window.getActivePane().redo();
        window.refreshAll();
    }
}
