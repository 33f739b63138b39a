package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A window action on the shown tab's selection, shown while the window is in one of its views: it reads the selection
 * each time (ActionContext) and runs with the window's environment (ActionEnvironment).
 */
public abstract class ViewRefAction extends Action2 {
    @NotNull
    protected final StateProvider stateProvider;
    @NotNull
    private final Set<ViewType> views;

    protected ViewRefAction(@NotNull StateProvider stateProvider, @NotNull ViewType... views) {
        this.stateProvider = stateProvider;
        this.views = Set.of(views);
        // menus ask whether the action is visible before they show it: follow the view state
        stateProvider.addListener(() -> update(createContext()));
    }

    protected boolean isEnabled(@NotNull ActionContext ctx, @Nullable ActionEnvironment env) {
        return true;
    }

    protected boolean isVisible(@NotNull ActionContext ctx, @NotNull ActionEnvironment env) {
        return views.contains(stateProvider.getMode());
    }

    protected abstract void perform(@NotNull ActionContext ctx, @NotNull ActionEnvironment env);

    /** Whether a ref selected there is one this action runs on. */
    protected boolean accepts(@Nullable RefMode mode) {
        return mode == RefMode.GRAPH || mode == RefMode.LIST;
    }

    /** Where the action's dialogs and errors show. */
    @NotNull
    protected ErrorReporter getDialogHost() {
        return stateProvider.reporter;
    }

    @Override
    protected final void execute() {
        final ActionContext ctx = createContext();
        if (update(ctx)) {
            perform(ctx, ActionEnvironment.of(stateProvider));
        }
    }

    @Override
    protected final boolean isEnabled() {
        return update(createContext());
    }

    // the selection of this moment, null without a shown repository
    @Nullable
    private ActionContext createContext() {
        final RepoEvent event = stateProvider.getEvent();
        if (event == null) {
            return null;
        }
        final StandardView owner = ((StandardContext) stateProvider.sessions).owner;
        return ActionContext.of(event, owner.getBusyState() == BusyState.busy);
    }

    // sets the visibility for the selection; whether the action can run on it
    private boolean update(@Nullable ActionContext ctx) {
        final ActionEnvironment env = ActionEnvironment.of(stateProvider);
        final boolean visible = ctx != null && isVisible(ctx, env);
        setVisible(visible);
        return visible && isEnabled(ctx, env);
    }
}
