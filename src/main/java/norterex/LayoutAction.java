/*
 * Two radio actions, made only through the factory methods, switch an AbstractMergePanel between
 * SPLIT and STACKED, each tied to one mode.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** Arranges the compare window's panes: beside each other or over each other; checked while that arrangement is shown. */
final class LayoutAction extends Action2 {
    @NotNull
    private final AbstractMergePanel window;
    @NotNull
    private final LayoutMode mode;

    private LayoutAction(@NotNull AbstractMergePanel window, @NotNull LayoutMode mode, @NotNull String text) {
        super(text);
        this.window = window;
        this.mode = mode;
        // setRadio groups the pair; the initial checked flag mirrors the window's mode at
        // creation.
        setRadio(true);
        setChecked(window.getLayoutMode() == mode);
    }

    @NotNull
    static LayoutAction leftBesideRight(@NotNull AbstractMergePanel window) {
        return new LayoutAction(window, LayoutMode.SPLIT, ActionIcons.layoutLeftBesideRight());
    }

    @NotNull
    static LayoutAction leftOverRight(@NotNull AbstractMergePanel window) {
        return new LayoutAction(window, LayoutMode.STACKED, ActionIcons.layoutLeftOverRight());
    }

    /**
     * Reads the window's mode instead of a stored flag, so the state stays right even when the
     * mode is changed elsewhere.
     */
    @Override
    public boolean isChecked() {
        return window.getLayoutMode() == mode;
    }

    @Override
    protected void execute() {
        window.setLayoutMode(mode);
    }
}
