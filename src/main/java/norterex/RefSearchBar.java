package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The filter field above a tree of refs: a search text and a toggle for reading it as a regular expression.
 * (RefsPanel calls it SearchBar; that name is the files panes' search field.)
 */
final class RefSearchBar {
    private @Nullable Text text;

    private RefSearchBar() {
    }

    static @NotNull RefSearchBar create() {
        return new RefSearchBar();
    }

    /** Creates the field in the parent: the header control to place, and the field a SearchFilter attaches to. */
    @NotNull
    ChangeBatch<Control, SearchField> createField(@NotNull String message, boolean withRegExToggle, @NotNull Composite parent) {
        Composite header = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        layout.horizontalSpacing = 2;
        header.setLayout(layout);

        Text field = new Text(header, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        field.setMessage(message);
        field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        ToolBar toolBar = new ToolBar(header, SWT.FLAT);
        ToolItem regEx = new ToolItem(toolBar, SWT.CHECK);
        regEx.setText(".*");
        regEx.setToolTipText("Regular Expression");
        toolBar.setVisible(withRegExToggle);
        toolBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

        text = field;
        return new ChangeBatch<>(header, new SearchField(field, regEx));
    }

    public @NotNull Text getTextControl() {
        return Check.notNull(text);
    }

    public void setText(@NotNull String value) {
        getTextControl().setText(value);
    }

    /** Empties the field, so the filter lets every row pass. */
    public void reset() {
        getTextControl().setText("");
    }
}
