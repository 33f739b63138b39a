package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A checked action on a view's option: updateState reads the owner's state into the action (checked, enabled), applyValue
 * hands the choice to the owner; running it applies the choice and reads the state back.
 */
abstract class ToggleAction extends Action2 {
    /** Whether the action is offered in the compact form (a short toolbar text). */
    protected final boolean compact;

    protected ToggleAction(@NotNull Object owner, boolean compact) {
        this.compact = compact;
        setCheckable(true);
    }

    protected abstract void updateState();

    protected abstract void applyValue();

    @Override
    protected void execute() {
        applyValue();
        updateState();
    }
}
