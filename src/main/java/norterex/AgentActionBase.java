package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

/**
 * A window action that asks the window's action context what it runs on each time: enabled while a repository tab is
 * shown, the action shows for it and is enabled for it; running it runs it on that context.
 */
abstract class AgentActionBase extends Action2 {
    @NotNull
    private final ActionContext context;
    @NotNull
    protected final AppContext settings;

    protected AgentActionBase(@NotNull ActionContext context, @NotNull AppContext settings) {
        this.context = context;
        this.settings = settings;
    }

    public abstract boolean isEnabled(@NotNull ActionContext context);

    public abstract boolean isVisibleFor(@NotNull ActionContext context);

    public abstract void run(@NotNull ActionContext context);

    @Override
    protected boolean isEnabled() {
        return context.getEvent() != null && isVisibleFor(context) && isEnabled(context);
    }

    @Override
    protected void execute() {
        run(context);
    }
}
