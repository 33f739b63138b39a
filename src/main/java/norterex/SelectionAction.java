package norterex;

import org.jetbrains.annotations.NotNull;

/** A window action on a selection: enabled while isCopyable accepts the selection, copyToClipboard runs on it. */
public abstract class SelectionAction extends Action2 {
    @NotNull
    private final SelectionContext context;

    protected SelectionAction(@NotNull SelectionContext context) {
        this.context = context;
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

    protected abstract boolean isCopyable(@NotNull SelectionContext context);

    protected abstract void copyToClipboard(@NotNull Object context);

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
