/*
 * Copies the focused pane's selection through the text widget. The text does not change, so unlike
 * undo and redo it calls no refreshAll.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** Copies the focused pane's selected text (Edit > Copy). */
final class ActionFactory4 extends Action2 {
    @NotNull
    private final AbstractMergePanel window;

    ActionFactory4(@NotNull AbstractMergePanel window) {
        super("Copy");
        this.window = window;
    }

    @Override
    protected void execute() {
        window.getActivePane().getTextWidget().copy();
    }
}
