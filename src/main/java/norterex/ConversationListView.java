package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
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

    private void fireSelection(@NotNull Object source) {
        for (Consumer<Object> listener : List.copyOf(selectionListeners)) {
            listener.accept(source);
        }
    }
}
