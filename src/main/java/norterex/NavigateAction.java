/*
 * A compare-window action whose direction, fixed at creation, picks both its icon and the argument
 * it passes to navigate.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** Goes to the previous or next change of the compare window's focused pane. */
final class NavigateAction extends Action2 {
    @NotNull
    private final CompareController window;
    private final boolean forward;

    /**
     * Private, so instances come only from previous() and next().
     */
    private NavigateAction(@NotNull CompareController window, boolean forward) {
        super(forward ? ActionIcons.nextDiff() : ActionIcons.previousDiff());
        this.window = window;
        this.forward = forward;
    }

    @NotNull
    static NavigateAction previous(@NotNull CompareController window) {
        return new NavigateAction(window, false);
    }

    @NotNull
    static NavigateAction next(@NotNull CompareController window) {
        return new NavigateAction(window, true);
    }

    @Override
    protected void execute() {
        window.navigate(forward);
    }
}
