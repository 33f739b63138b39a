package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/** The history pane's commit filter field: the text the graph's log filter matches commits against. */
final class GraphPane {
    @NotNull private final GraphLogFilter filter;
    @NotNull private final Text text;

    GraphPane(@NotNull GraphLogFilter filter, @NotNull Composite parent) {
        this.filter = filter;
        this.text = new Text(parent, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        this.text.setMessage("Filter commits");
        this.text.addListener(SWT.Modify, e -> {
            final String value = text.getText();
            filter.setFilter(value.isEmpty() ? null : value, false, true);
        });
    }

    @NotNull
    Control getComponent() {
        return text;
    }

    /** Hiding the filter clears it, so the graph shows all commits again. */
    void setFilterVisible(boolean visible) {
        if (!visible && !text.getText().isEmpty()) {
            text.setText("");
        }
    }
}
