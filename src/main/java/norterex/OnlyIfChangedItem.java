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
    protected void runAction() {
        final boolean newValue = !isChecked();
        config.setOnlyIfChanged(newValue);
        setChecked(newValue);
    }
}
