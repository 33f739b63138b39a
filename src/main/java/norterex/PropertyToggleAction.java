package norterex;

/** Turns an on/off setting of the compare session on or off, then has the view compare again. */
final class PropertyToggleAction extends Action2 {
    private final DiffSettings property;
    private final Runnable after;

    PropertyToggleAction(DiffSettings property, Runnable after) {
        this.property = property;
        this.after = after;
        setCheckable(true);
        setChecked(property.getValue());
    }

    @Override
    protected void execute() {
        property.setIgnoreWhitespace(!property.getValue());
        setChecked(property.getValue());
        after.run();
    }
}
