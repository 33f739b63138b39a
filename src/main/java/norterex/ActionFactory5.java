package norterex;

import org.jetbrains.annotations.NotNull;

/** Pastes the clipboard's text into the focused pane (Edit > Paste). */
final class ActionFactory5 extends Action2 {
    @NotNull
    private final AbstractMergePanel window;

    ActionFactory5(@NotNull AbstractMergePanel window) {
        super("Paste");
        this.window = window;
    }

    @Override
    protected void execute() {
        window.getActivePane().getTextWidget().paste();
    }
}
