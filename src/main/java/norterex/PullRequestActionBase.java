package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A window action on the pull requests of the shown repository's hosting provider. It reads the shown tab's selection
 * ({@link ActionContext}) each time the window asks for its state; running, it gets an {@link ActionEvent} whose runner
 * runs its work as tasks of the repository, after which the tab (with its branch list's pull requests) is read again.
 */
abstract class PullRequestActionBase extends Action2 {
    @NotNull
    private final StateProvider state;

    protected PullRequestActionBase(@NotNull StateProvider state) {
        this.state = state;
    }

    /** Sets the action's text for the repository of the context (null: none shown); the subclasses name their provider's terms. */
    protected void setTitle(@Nullable ActionContext context, @Nullable ActionEvent event) {
        setToolTip(null);
    }

    protected abstract boolean isEnabled(@NotNull ActionContext context, @NotNull ActionEvent event);

    protected boolean isVisible(@NotNull ActionContext context, @Nullable ActionEvent event) {
        return true;
    }

    protected abstract void execute(@NotNull ActionContext context, @NotNull ActionEvent event);

    @Override
    protected final boolean isEnabled() {
        final RepoEvent shown = state.getEvent();
        final ActionContext context = shown != null ? ActionContext.of(shown, false) : null;
        setTitle(context, null);
        if (context == null) {
            return false;
        }
        final boolean visible = isVisible(context, null);
        setVisible(visible);
        return visible && isEnabled(context, createEvent(context));
    }

    @Override
    protected final void execute() {
        final RepoEvent shown = state.getEvent();
        if (shown != null) {
            final ActionContext context = ActionContext.of(shown, false);
            execute(context, createEvent(context));
        }
    }

    @NotNull
    private ActionEvent createEvent(@NotNull ActionContext context) {
        final TabControls tab = state.getShown();
        final Runnable refresh = () -> {
            if (tab instanceof RepoControls controls && !controls.disposed) {
                controls.refreshSilently();
            }
        };
        return new ActionEvent(state.app, context.getConversation(), state.reporter, new TaskLabel(String.valueOf(getText())), refresh);
    }
}
