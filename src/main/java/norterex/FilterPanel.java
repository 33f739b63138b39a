/*
 * Wraps a filter text field for a list of rows. createControl builds the field from a
 * FilterFieldModel and wires a FilterControl to it along with the row source. From then on,
 * changes reach the FilterListener through notifyListener together with the current rows. The
 * field's item list is refilled from this panel's filters list whenever the field asks. getText,
 * isActive, applyFilter, reset, getSelectedItem and notifyListener all use filterControl, which is
 * null until createControl has run.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilterPanel {

    private final FilterFieldModel model;
    private final FilterListener listener;
    private final RowSource rowSource;
    final EdtExecutor shell;
    private final List<FilterItem> filters;

    /**
     * A null value never matches, so the predicate is only ever tested with non-null strings.
     */
    public static boolean matches(@Nullable String value, @NotNull Predicate<String> predicate) {
        return value != null && predicate.test(value);
    }

    private FilterField filterControl;

    public FilterPanel(@NotNull FilterListener listener, @NotNull RowSource rowSource, @NotNull EdtExecutor shell) {
        this.model = FilterFieldModel.create();
        this.filters = new ArrayList<>();
        this.listener = listener;
        this.rowSource = rowSource;
        this.shell = shell;
    }

    public void update() {
        notifyListener(false);
    }

    public @Nullable String getText() {
        return filterControl.getText();
    }

    public boolean isActive() {
        return filterControl.isActive();
    }

    public void applyFilter(@Nullable String text, @Nullable Boolean focus) {
        filterControl.setFilter(text, focus, true);
    }

    public Control createControl(@NotNull Composite parent, @NotNull Control relativeTo) {
        // The field width is 200 times the parent's scale, for example 400 at scale 2. The
        // returned pair holds the control to embed as first and the text field as second.
        ChangeBatch holder = model.createField("Filter", 200 * ColorKeys.getScale(parent), parent);
        model.setRelativeTo(relativeTo);

        // Each refresh clears the target list and re-adds every filter in order, so the items
        // mirror the current contents of filters.
        FilterItemsUpdater updater = p -> {
            p.clear();
            for (FilterItem filter : filters) {
                p.add(filter);
            }
        };
        this.filterControl = new FilterControl(this, this.model, updater);
        filterControl.setTextField((FilterTextField) holder.second);
        filterControl.setRowSource(rowSource);
        return (Control) holder.first;
    }

    public void reset(boolean notifyListener) {
        // Clears the text with no focus request and the last argument false. The listener is still
        // notified in every case, and the parameter only becomes its forceEmpty flag.
        filterControl.setFilter(null, null, false);
        notifyListener(notifyListener);
    }

    public FilterItem getSelectedItem() {
        return filterControl.getSelectedItem();
    }

    public Control getControl() {
        return model.getControl();
    }

    final void notifyListener(boolean forceEmpty) {
        // Reads the rows from the row source given to the control in createControl. The listener
        // receives the current text, those rows and forceEmpty.
        listener.filterChanged(filterControl.getText(),
                Check.notNull(filterControl.getRowSource()).getRows(),
                forceEmpty);
    }
}
