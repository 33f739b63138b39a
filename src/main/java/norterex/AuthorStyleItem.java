/*
 * Radio menu item that stores one fixed AuthorStyle choice in a LogColumnConfig when run, and
 * starts checked when that choice is already the current one.
 */
package norterex;

public class AuthorStyleItem extends Action2 {
    private final AuthorStyle value;
    private final LogColumnConfig config;

    public AuthorStyleItem(String text, AuthorStyle value, LogColumnConfig config) {
        this.value = value;
        this.config = config;
        setText(text);
        setCheckable(true);
        setRadio(true);
        setChecked(this.config.getAuthorStyle() == this.value);
    }

    @Override
    protected void execute() {
        config.setAuthorStyle(value);
    }
}
