package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A window action on the shown tab's selection in the given views: enabled while the selection is one it applies to,
 * it then runs on that selection with the window's environment.
 */
public abstract class ViewActionBase extends ViewRefAction {
    protected ViewActionBase(@NotNull StateProvider states, @NotNull ViewType... views) {
        super(states, views);
    }

    protected abstract boolean isApplicable(@NotNull ActionContext context, @NotNull ActionEnvironment environment);

    protected abstract void run(@NotNull ActionContext context, @NotNull ActionEnvironment environment);

    @Override
    protected final boolean isEnabled(@NotNull ActionContext ctx, @Nullable ActionEnvironment env) {
        return env != null && isApplicable(ctx, env);
    }

    @Override
    protected final void perform(@NotNull ActionContext ctx, @NotNull ActionEnvironment env) {
        run(ctx, env);
    }
}
