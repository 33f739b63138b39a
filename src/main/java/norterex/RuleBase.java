package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An action that follows a tracked widget's state: enabled while the widget has a selection, it applies that
 * selection when performed. Subclasses say what counts as a (single) selection.
 */
abstract class RuleBase extends Action2 {
    @NotNull
    private final StateTracker tracker;

    protected RuleBase(@NotNull StateTracker tracker) {
        this.tracker = tracker;
    }

    /** Makes the rule read the tracker's state again whenever the tracker refreshes. */
    protected final void initialize() {
        tracker.addListener(this::refresh);
    }

    protected abstract boolean hasSelection(@NotNull StateTracker stateTracker);

    protected abstract boolean hasSingleSelection(@NotNull StateTracker stateTracker);

    protected abstract void applySelection(@NotNull StateTracker stateTracker);

    @Override
    protected boolean isEnabled() {
        return hasSelection(tracker);
    }

    /** Checked while exactly one item is selected. */
    @Override
    public boolean isChecked() {
        return hasSingleSelection(tracker);
    }

    @Override
    protected void execute() {
        applySelection(tracker);
    }
}
