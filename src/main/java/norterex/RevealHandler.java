package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The AI item of the graph's and the commit files' context menus: runs the tab's reveal action on the selection (Ask AI
 * on the selected commits or files, and a new agent conversation on the commits), enabled as that action is.
 */
final class RevealHandler extends Action2 {
    @NotNull
    private final Action2 action;

    RevealHandler(@NotNull Action2 action) {
        super("Ask AI...");
        this.action = action;
    }

    @Override
    protected void execute() {
        action.run();
    }

    @Override
    protected boolean isEnabled() {
        return action.isEnabled();
    }
}
