/*
 * Check box menu item that toggles the only-if-changed author setting, storing the new value in
 * LogColumnConfig before updating its own check mark.
 */
package norterex;

public final class OnlyIfChangedItem extends Action2 {
    private final LogColumnConfig config;

    public OnlyIfChangedItem(LogColumnConfig config) {
        this.config = config;
        setText("Only If Changed");
        setCheckable(true);
        setChecked(config.isOnlyIfChanged());
    }

    @Override
    protected void execute() {
        // The new value comes from the current check state, so each run flips it.
        final boolean newValue = !isChecked();
        config.setOnlyIfChanged(newValue);
        setChecked(newValue);
    }
}
