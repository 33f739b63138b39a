package norterex;

import org.jetbrains.annotations.NotNull;

/** A condition on a state model (a selection, ...): it holds while the model matches it. */
public abstract class StateCondition {
    @NotNull
    private final StateModel model;

    protected StateCondition(@NotNull StateModel model) {
        this.model = model;
    }

    /** Whether the condition holds for the model as it is now. */
    public final boolean isMet() {
        return matches(model);
    }

    protected abstract boolean matches(@NotNull Object model);
}
