package norterex;

import org.jetbrains.annotations.NotNull;

/** Cuts the focused pane's selected text to the clipboard (Edit > Cut). */
final class ActionFactory3 extends Action2 {
    @NotNull
    private final AbstractMergePanel window;

    ActionFactory3(@NotNull AbstractMergePanel window) {
        super("Cut");
        this.window = window;
    }

    @Override
    protected void execute() {
        window.getActivePane().getTextWidget().cut();
    }
}
