package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An action on one item (a node of a tree): enabled while it accepts the item, shown while the item is visible to it;
 * running it applies it to the item. A subclass calls {@link #init()} once its own fields are set.
 */
abstract class HandlerBase extends Action2 {
    @NotNull
    private final Item item;

    protected HandlerBase(@NotNull Item item) {
        this.item = item;
    }

    /** Reads the handler's state from its item. */
    protected final void init() {
        setVisible(isVisible((Object) item));
        refresh();
    }

    protected abstract boolean accepts(@NotNull Item item);

    protected boolean isVisible(@NotNull Object item) {
        return true;
    }

    protected abstract void apply(@NotNull Object item);

    @Override
    protected boolean isEnabled() {
        return accepts(item);
    }

    @Override
    protected void execute() {
        apply(item);
    }
}
