package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action on the shown tab's selection as the window's StateProvider holds it: enabled while a tab is shown and the
 * subclass accepts the selection (ActionContext) with the window's environment (ActionEnvironment), and run on the
 * selection it has when chosen.
 */
abstract class RunActionBase extends Action2 {
    @NotNull
    private final StateProvider stateProvider;

    RunActionBase(@NotNull StateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    protected abstract boolean isEnabledFor(@NotNull ActionContext context, @Nullable ActionEnvironment env);

    protected abstract void performAction(@NotNull ActionContext context, @Nullable ActionEnvironment environment);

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
        final ActionContext context = createContext();
        return super.isEnabled() && context != null && isEnabledFor(context, ActionEnvironment.of(stateProvider));
    }

    @Override
    protected final void execute() {
        final ActionContext context = createContext();
        final ActionEnvironment environment = ActionEnvironment.of(stateProvider);
        if (context != null && isEnabledFor(context, environment)) {
            performAction(context, environment);
        }
    }

    // the selection of this moment, null without a shown repository
    @Nullable
    private ActionContext createContext() {
        final RepoEvent event = stateProvider.getEvent();
        return event != null ? ActionContext.of(event, ((StandardContext) stateProvider.sessions).owner.getBusyState() == BusyState.busy) : null;
    }
}
