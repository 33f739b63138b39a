package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An action on the active repository tab's selection (the graph's selected commits and branch, the refs pane's
 * focused ref), as the window's StateProvider holds it: enabled while a tab is shown and the subclass accepts its
 * selection, and run on the selection it has when chosen.
 */
abstract class RunActionBase extends Action2 {
    @NotNull
    private final StateProvider stateProvider;

    RunActionBase(@NotNull StateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    protected abstract boolean isEnabledFor(@NotNull RepoEvent event);

    protected abstract void performAction(@NotNull RepoEvent event);

    /** Tells the menu items and buttons showing the action that the selection changed. */
    final void contextChanged() {
        refresh();
    }

    /** Detaches the action from the menu items and buttons showing it. */
    final void clear() {
        dispose();
    }

    @Override
    protected boolean isEnabled() {
        RepoEvent event = stateProvider.getEvent();
        return super.isEnabled() && event != null && isEnabledFor(event);
    }

    @Override
    protected final void execute() {
        RepoEvent event = stateProvider.getEvent();
        if (event != null && isEnabledFor(event)) {
            performAction(event);
        }
    }
}
