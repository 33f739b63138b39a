package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A one-column list of conversation rows (conversations, a new conversation's row, a "More" row) whose texts its
 * renderer gives; tells its selection listeners when the user selects a row.
 */
final class ConversationListView {
    private final @NotNull Table table;
    private final @NotNull List<Consumer<Object>> selectionListeners = new ArrayList<>();
    private @NotNull List<ConversationSelector> items = List.of();
    private @Nullable AgentSessionRenderer renderer;
    private @NotNull ListViewOptions options = new ListViewOptions();
    private boolean multiSelect;
    private @Nullable DragSource dragSource;
    // the agent process list's rows: its content provider, how many it shows, when two rows are the same one
    private @NotNull ListContentProvider contentProvider = new ListContentProvider();
    private int maxRows = Integer.MAX_VALUE;
    private @NotNull BiPredicate<Object, Object> comparator = Object::equals;
    // the context menu: filled by its provider, then the actions added to it
    private @Nullable Action menu;
    private final @NotNull List<Action2> menuActions = new ArrayList<>();

    ConversationListView(boolean multiSelect, @NotNull Composite parent) {
        this.multiSelect = multiSelect;
        table = new Table(parent, (multiSelect ? SWT.MULTI : SWT.SINGLE) | SWT.FULL_SELECTION | SWT.V_SCROLL);
        table.addListener(SWT.Selection, e -> {
            if (!this.multiSelect && table.getSelectionCount() > 1) {
                table.setSelection(table.getSelectionIndex());
            }
            fireSelection(table);
        });
        table.addListener(SWT.MeasureItem, e -> e.height += options.rowPadding());
    }

    /** Gives the list its single column. */
    void configure() {
        if (table.getColumnCount() == 0) {
            new TableColumn(table, SWT.LEFT);
        }
    }

    void setHeaderVisible(boolean visible) {
        table.setHeaderVisible(visible);
    }

    void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    void setLinesVisible(boolean visible) {
        table.setLinesVisible(visible);
    }

    /** Lets the rows be dragged as their texts. */
    void setDragEnabled(boolean enabled) {
        if (!enabled) {
            if (dragSource != null) {
                dragSource.dispose();
                dragSource = null;
            }
            return;
        }
        if (dragSource == null) {
            dragSource = new DragSource(table, DND.DROP_COPY);
            dragSource.setTransfer(new Transfer[]{TextTransfer.getInstance()});
            dragSource.addDragListener(new DragSourceAdapter() {
                @Override
                public void dragSetData(DragSourceEvent event) {
                    ConversationSelector selection = getSelection();
                    event.data = selection != null && renderer != null ? renderer.getText(selection) : "";
                }
            });
        }
    }

    void setOptions(@NotNull ListViewOptions options) {
        this.options = options;
    }

    void setContentProvider(@NotNull AgentSessionRenderer renderer) {
        this.renderer = renderer;
    }

    void setItems(@NotNull List<? extends ConversationSelector> items) {
        this.items = List.copyOf(items);
        refresh();
    }

    @NotNull
    List<ConversationSelector> getItems() {
        return items;
    }

    /** Shows the rows again as the renderer gives them now, keeping the selection. */
    void refresh() {
        if (table.isDisposed()) {
            return;
        }
        table.setItemCount(items.size());
        for (int i = 0; i < items.size(); i++) {
            ConversationSelector item = items.get(i);
            table.getItem(i).setText(0, renderer != null ? renderer.getText(item) : item.selection().key());
            table.getItem(i).setData(item);
        }
    }

    @NotNull
    Table getTable() {
        return table;
    }

    @NotNull
    Control getContent() {
        return table;
    }

    void addSelectionListener(@NotNull Consumer<Object> listener) {
        selectionListeners.add(listener);
    }

    @Nullable
    ConversationSelector getSelection() {
        int index = table.getSelectionIndex();
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    int getSelectedIndex() {
        return table.getSelectionIndex();
    }

    /** Selects the row and tells the selection listeners. */
    void setSelectedIndex(int index) {
        if (index == table.getSelectionIndex()) {
            return;
        }
        table.setSelection(index);
        fireSelection(this);
    }

    int getCount() {
        return items.size();
    }

    void setContentProvider(@NotNull ListContentProvider contentProvider) {
        this.contentProvider = contentProvider;
    }

    void setLabelProvider(@NotNull AgentSessionRenderer renderer) {
        this.renderer = renderer;
    }

    /** The list shows at most maxRows rows; an SWT table always has room for the one row minRows asks. */
    void setRange(int minRows, int maxRows) {
        this.maxRows = Math.max(minRows, maxRows);
    }

    /** Tells when a row stands for a row shown (the same conversation after an update). */
    void setComparator(@NotNull BiPredicate<Object, Object> comparator) {
        this.comparator = comparator;
    }

    /** Runs after each change of the selection, the user's or the code's. */
    void setOnSelectionChanged(@NotNull Runnable listener) {
        addSelectionListener(source -> listener.run());
    }

    void setOnFocusGained(@NotNull Runnable listener) {
        table.addListener(SWT.FocusIn, e -> listener.run());
    }

    /** The text shown over the empty list; a label over the table, as GTK paints the rows over what a listener paints. */
    void setEmptyText(@NotNull Supplier<String> text) {
        Label empty = new Label(table, SWT.CENTER | SWT.WRAP);
        empty.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DISABLED_FOREGROUND));
        empty.setVisible(false);
        table.addListener(SWT.Paint, e -> {
            boolean show = items.isEmpty();
            if (show) {
                if (!text.get().equals(empty.getText())) {
                    empty.setText(text.get());
                }
                org.eclipse.swt.graphics.Rectangle area = table.getClientArea();
                int height = empty.computeSize(area.width, SWT.DEFAULT).y;
                if (!empty.getBounds().equals(new org.eclipse.swt.graphics.Rectangle(area.x, area.y + 8, area.width, height))) {
                    empty.setBounds(area.x, area.y + 8, area.width, height);
                }
            }
            if (empty.getVisible() != show) {
                empty.setVisible(show);
            }
        });
    }

    /** Adds the action to the list's context menu. */
    void addItem(@NotNull Action2 action) {
        addRow(action);
    }

    /** The list's context menu is filled by the provider; the actions added after it follow its items. */
    void setInput(@NotNull Action provider) {
        if (menu == null) {
            table.addListener(SWT.MenuDetect, e -> ContextMenus.show(sink -> {
                Check.notNull(menu).fillMenu(sink);
                menuActions.forEach(sink::add);
            }, e.x, e.y, table));
        }
        menu = provider;
        menuActions.clear();
    }

    void addRow(@NotNull Action2 action) {
        if (menu == null) {
            setInput(sink -> { });
        }
        menuActions.add(action);
    }

    /** Shows the rows' texts again. */
    void refreshItems() {
        refresh();
    }

    /** Paints the changed rows now. */
    void flush() {
        if (!table.isDisposed()) {
            table.redraw();
            table.update();
        }
    }

    /** The selected rows. */
    @NotNull
    List<ConversationSelector> getRows() {
        List<ConversationSelector> rows = new ArrayList<>();
        for (int index : table.getSelectionIndices()) {
            if (index < items.size()) {
                rows.add(items.get(index));
            }
        }
        return rows;
    }

    int getSelectionCount() {
        return table.getSelectionCount();
    }

    boolean isFocused() {
        return table.isFocusControl();
    }

    /** Adds the row to the selection. */
    void select(@NotNull Object row) {
        int index = indexOf(row);
        if (index >= 0) {
            table.select(index);
            fireSelection(this);
        }
    }

    /**
     * Shows the rows (as the content provider gives them) and selects the given ones, keeping the list's scroll position
     * when keepTop; whether every selected row is in the visible part (reveal scrolls to the selection).
     */
    boolean selectRows(@NotNull List<?> rows, boolean reveal, boolean keepTop, @NotNull Set<?> selected) {
        int top = table.getTopIndex();
        items = contentProvider.getElements(rows, maxRows);
        refresh();
        setSelection(selected);
        if (keepTop) {
            table.setTopIndex(top);
        }
        if (reveal) {
            table.showSelection();
        }
        fireSelection(this);
        int visible = table.getClientArea().height / Math.max(1, table.getItemHeight());
        for (int index : table.getSelectionIndices()) {
            if (index < table.getTopIndex() || index >= table.getTopIndex() + visible) {
                return false;
            }
        }
        return table.getSelectionCount() == selected.size();
    }

    /** Selects the rows shown for the given ones. */
    void selectIds(@NotNull Set<?> selected, boolean reveal) {
        setSelection(selected);
        if (reveal) {
            table.showSelection();
        }
        fireSelection(this);
    }

    private void setSelection(@NotNull Set<?> selected) {
        List<Integer> indices = new ArrayList<>();
        for (Object row : selected) {
            int index = indexOf(row);
            if (index >= 0) {
                indices.add(index);
            }
        }
        table.setSelection(indices.stream().mapToInt(Integer::intValue).toArray());
    }

    private int indexOf(@NotNull Object row) {
        for (int i = 0; i < items.size(); i++) {
            if (comparator.test(row, items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private void fireSelection(@NotNull Object source) {
        for (Consumer<Object> listener : List.copyOf(selectionListeners)) {
            listener.accept(source);
        }
    }
}
