/*
 * Radio menu item that stores one fixed AuthorDisplay choice in a LogColumnConfig when run, and
 * starts checked when that choice is already the current one.
 */
package norterex;

class AuthorDisplayItem extends Action2 {
    private final AuthorDisplay value;
    private final LogColumnConfig config;

    public AuthorDisplayItem(String text, AuthorDisplay value, LogColumnConfig config) {
        this.value = value;
        this.config = config;
        setText(text);
        setCheckable(true);
        setRadio(true);
        setChecked(this.config.getAuthorDisplay() == this.value);
    }

    @Override
    protected void execute() {
        config.setAuthorDisplay(value);
    }
}
