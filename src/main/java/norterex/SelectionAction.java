package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A window action on a selection: enabled while isCopyable accepts the selection, copyToClipboard runs on it. */
public abstract class SelectionAction extends Action2 {
    @NotNull
    private final SelectionContext context;
    // the window's state, for the actions made on it (the open-shape hooks' model)
    @Nullable
    private final StateProvider stateProvider;

    protected SelectionAction(@NotNull SelectionContext context) {
        this(context, null);
    }

    /** An action on the shown tab's selected files ({@link Commit}) that reads the window's state. */
    protected SelectionAction(@NotNull StateProvider stateProvider) {
        this(new Commit(stateProvider), stateProvider);
    }

    private SelectionAction(@NotNull SelectionContext context, @Nullable StateProvider stateProvider) {
        this.context = context;
        this.stateProvider = stateProvider;
    }

    /** Reads the action's state now and, where shouldRefresh says so, again each time the selection changes. */
    protected final void initialize() {
        if (shouldRefresh()) {
            context.addChangeListener(this::refresh);
        }
        refresh();
    }

    protected boolean shouldRefresh() {
        return false;
    }

    /** Whether the action runs on the selection; an action made on the window's state asks isApplicable and isEnabledFor. */
    protected boolean isCopyable(@NotNull SelectionContext context) {
        return context instanceof Commit selection && isApplicable(selection, getModel()) && isEnabledFor(selection, getModel());
    }

    /** Runs the action on the selection; an action made on the window's state opens it (openSelected). */
    protected void copyToClipboard(@NotNull Object context) {
        if (context instanceof Commit selection) {
            openSelected(selection, getModel());
        }
    }

    /** Whether the selection is of the kind the action works on; none by default. */
    protected boolean isApplicable(@NotNull Commit selection, @NotNull ActionContext model) {
        return false;
    }

    protected boolean isEnabledFor(@NotNull Commit selection, @Nullable ActionContext model) {
        return isEnabledByDefault(selection, model);
    }

    /** Enabled while a file is selected and the window runs no command. */
    protected final boolean isEnabledByDefault(@NotNull Commit selection, @Nullable ActionContext model) {
        return selection.getSelection().hasEntries() && (model == null || !model.isBusy());
    }

    /** Runs on the selection isApplicable accepted. */
    protected void openSelected(@NotNull Commit selection, @NotNull ActionContext model) {
        throw new UnsupportedOperationException(getClass().getName() + " runs on no selection");
    }

    @NotNull
    private ActionContext getModel() {
        return ActionContext.of(stateProvider != null ? stateProvider.getEvent() : null, false);
    }

    @Override
    protected boolean isEnabled() {
        return isCopyable(context);
    }

    @Override
    protected void execute() {
        if (isCopyable(context)) {
            copyToClipboard(context);
        }
    }
}
