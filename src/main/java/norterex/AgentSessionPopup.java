/*
 * Shows a transient conversation picker next to an anchor control. The constructor builds the
 * shell, list and renderer and installs the display filters. show fills the list, measures it,
 * sizes and places the shell, and preselects a row. Activating a row hides the popup first and
 * then calls onSelect, or onMore for the trailing More row. Every path ends in shell disposal,
 * whose listener unregisters the filters.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Popup for picking an Agent conversation, anchored to a control. A borderless, on-top
 * {@link Shell} hosting a single-column list bound to {@link AgentSessionRenderer}.
 * <p>
 * Keyboard navigation, clicks outside the popup, traversal and focus loss are handled by display
 * filters; every hide path goes through {@link #hide()}, and the shell's dispose listener removes
 * the filters and runs the dispose callback.
 */
final class AgentSessionPopup {
    /**
     * Its getMax value caps the number of sorted candidates in show.
     */
    private static final PropDescBase compactRowsProp = new CompactRowCountProp();

    @NotNull private final Control parent;
    @NotNull private final Shell shell;
    @NotNull private final ConversationListView listView;
    @NotNull final AgentSessionRenderer conversationModel;
    @NotNull private final Consumer<NewConversationSelection> onSelect;
    /**
     * The focus owner from before the popup opened; focus returning to it does not hide the popup.
     */
    @Nullable private final Control previousFocus;
    /**
     * Assigned only in show when a More row is added; activateSelected relies on it being set
     * then.
     */
    @Nullable private Action2 onMore;

    /**
     * @param parent the control this popup is anchored to
     * @param onSelect invoked when a conversation is picked
     * @param onDispose invoked when the popup shell is disposed
     */
    public AgentSessionPopup(
            @NotNull Control parent,
            @NotNull DateFormatProvider themeSource,
            @NotNull AgentSessionOperations showAll,
            @NotNull Consumer<NewConversationSelection> onSelect,
            @NotNull BiConsumer<Object, NewConversationSelection> onSelectionChanged,
            @NotNull Runnable onDispose) {
        this.parent = parent;
        this.onSelect = onSelect;

        Display display = parent.getDisplay();
        // Captured before the popup shell exists.
        previousFocus = display.getFocusControl();

        // NO_FOCUS leaves keyboard focus where it was, so keys reach the list through the KeyDown
        // display filter instead.
        shell = new Shell(parent.getShell(), SWT.NO_FOCUS | SWT.ON_TOP);
        WindowRegistry.register("agent.sessions", shell);

        if (Platform.usesCustomBorder()) {
            shell.setData("miratra.border", Boolean.FALSE);
        }

        listView = new ConversationListView(false, shell);
        listView.configure();
        listView.setHeaderVisible(false);
        listView.setMultiSelect(false);
        listView.setLinesVisible(false);
        listView.setDragEnabled(false);
        listView.setOptions(new ListViewOptions());

        conversationModel = new AgentSessionRenderer(listView, themeSource, showAll);
        listView.setContentProvider(conversationModel);
        listView.refresh();

        Table table = listView.getTable();
        table.setFont(parent.getFont());
        ControlThemes.setSkinClass("force-focus", table);

        new PopupTitleBinder(this, "Agent conversations", listView).bind();

        // Activate the row under the cursor when the left button is released on it.
        table.addListener(SWT.MouseUp, e -> {
            if (e.button != 1) {
                return;
            }
            // A release over an empty area finds no item and is ignored.
            TableItem ti = table.getItem(new Point(e.x, e.y));
            if (ti != null) {
                listView.setSelectedIndex(table.indexOf(ti));
                activateSelected();
            }
        });

        listView.addSelectionListener(source -> {
            // Only conversation rows are reported; the More row is not.
            if (listView.getSelection() instanceof NewConversationSelection item) {
                onSelectionChanged.accept(source, item);
            }
        });

        // Display-wide filters for clicks, keys, traversal and focus loss; removed again on dispose.
        Listener dismiss = this::handleEvent;
        display.addFilter(SWT.MouseDown, dismiss);
        display.addFilter(SWT.KeyDown, dismiss);
        display.addFilter(SWT.Traverse, dismiss);
        display.addFilter(SWT.FocusOut, dismiss);

        shell.addListener(SWT.Deactivate, e -> hide());

        shell.addListener(SWT.Dispose, e -> {
            display.removeFilter(SWT.MouseDown, dismiss);
            display.removeFilter(SWT.KeyDown, dismiss);
            display.removeFilter(SWT.Traverse, dismiss);
            display.removeFilter(SWT.FocusOut, dismiss);
            onDispose.run();
        });
    }

    /**
     * Shows the popup below or above {@link #parent}, whichever has room, with at most as many rows
     * as fit on the screen. If not all conversations fit, the last row is replaced by a "More" row.
     *
     * @param processList      the conversations to offer, must not be empty
     * @param initialSelection the entry to preselect; the first row is selected if it is not shown
     * @param onMore           invoked when the "More" row is activated
     */
    void show(
            @NotNull List<NewConversationSelection> processList,
            @Nullable ConversationSelector initialSelection,
            @Nullable Action2 onMore) {
        Check.check(!processList.isEmpty());

        SectionBuilder.create(shell).setContent(listView.getContent());

        // Fills the table with every sorted candidate so that the row height and the chrome
        // overhead can be measured.
        List<NewConversationSelection> shown = SessionSelectionState.sortAndLimit(processList, compactRowsProp.getMax());
        listView.setItems(shown);
        if (Platform.needsRelayout()) {
            shell.layout(true, false);
        }

        Table table = listView.getTable();
        Rectangle anchor = ColorKeys.getScreenBounds(parent);

        // Clamp the anchor's vertical extent into the display area under it.
        Rectangle displayArea = ColorKeys.clampToDisplay(new Point(anchor.x, anchor.y), parent.getDisplay());
        // Example: a display area at y 0 with height 1000 and an anchor at y 700 with height 20
        // gives 280 pixels below and 700 above.
        int displayBottom = displayArea.y + displayArea.height;
        int anchorY = Math.clamp(anchor.y, displayArea.y, displayBottom);
        int anchorBottom = Math.clamp(anchor.y + anchor.height, displayArea.y, displayBottom);
        int belowAvailable = displayBottom - anchorBottom;
        int aboveAvailable = anchorY - displayArea.y;

        // Fit as many rows as the larger free space above or below the anchor allows.
        Rectangle provisional = computeBounds(anchor.width);
        int itemHeight = table.getItemHeight();
        // The overhead is everything in the shell that is not a row, such as the title and
        // borders.
        int overhead = provisional.height - shown.size() * itemHeight;
        int maxScreenHeight = Math.max(aboveAvailable, belowAvailable);
        // Example: 700 pixels of space, 40 of overhead and 20-pixel rows give 33 rows, and never
        // fewer than 1.
        int maxRows = Math.max(1, (maxScreenHeight - overhead) / itemHeight);
        int displayedRows = Math.min(shown.size(), maxRows);
        // This compares against every conversation, so truncation by the row cap also yields a
        // More row. Example: 15 conversations, a cap of 10 and room for 33 rows give 9
        // conversations plus More.
        boolean hasMore = processList.size() > displayedRows;
        // With room for only one row and more entries, no conversation is shown and only the More
        // row remains.
        List<NewConversationSelection> visibleProcesses = shown.subList(0, displayedRows - (hasMore ? 1 : 0));

        List<ConversationSelector> items = new ArrayList<>(visibleProcesses);
        if (hasMore) {
            this.onMore = Check.notNull(onMore);
            items.add(MoreConversationsSelector.INSTANCE);
        }
        listView.setItems(items);

        // Measured again, because the list content has changed.
        Rectangle bounds = computeBounds(anchor.width);
        bounds.width = Math.min(bounds.width, displayArea.width);
        // The popup goes below when it fits there or when below has at least as much room;
        // otherwise it ends at the anchor's top.
        boolean below = bounds.height <= belowAvailable || belowAvailable >= aboveAvailable;
        // Keeps the shell inside the display horizontally; the width was already capped to the
        // display width.
        bounds.x = Math.clamp(anchor.x, displayArea.x, displayArea.x + displayArea.width - bounds.width);
        bounds.y = below ? anchorBottom : anchorY - bounds.height;
        shell.setBounds(bounds);
        shell.setVisible(true);

        // Preselect the row matching initialSelection, else the first one; scrolling to it is deferred.
        int selectedIdx = 0;
        // Only conversation rows are searched, so the More row is never preselected; no match
        // leaves row 0.
        if (initialSelection != null) {
            for (int i = 0; i < visibleProcesses.size(); i++) {
                if (visibleProcesses.get(i).selection().equals(initialSelection.selection())) {
                    selectedIdx = i;
                    break;
                }
            }
        }
        listView.setSelectedIndex(selectedIdx);
        Cleanup.runSafely(table::showSelection, table);

        conversationModel.updateRunningState();
    }

    /**
     * Disposes the popup shell; its dispose listener removes the display filters and runs the
     * dispose callback.
     */
    void hide() {
        shell.dispose();
    }

    /**
     * Computes the popup size so that the widest row (up to a fixed cap) and all rows fit, at least
     * {@code minWidth} wide.
     */
    @NotNull
    private Rectangle computeBounds(int minWidth) {
        Table table = listView.getTable();

        // Touch every row's bounds first so the column can be packed to the widest of them.
        for (int i = 0; i < table.getItemCount(); i++) {
            table.getItem(i).getBounds(0);
        }
        TableColumn column = table.getColumn(0);
        column.pack();
        // The cap scales with DPI; for example, a factor of 2 allows 1200 pixels.
        int contentWidth = Math.min(column.getWidth(), 600 * ColorKeys.getScale(parent));

        // Needs at least one row, which show guarantees by always leaving a conversation or the
        // More row.
        Rectangle bounds = table.getItem(table.getItemCount() - 1).getBounds(0);
        int lastRowEnd = bounds.y + bounds.height - table.getClientArea().y;
        int listHeight = Math.max(table.getItemCount() * table.getItemHeight(), lastRowEnd);
        Rectangle trim = table.computeTrim(0, 0, contentWidth, listHeight);
        // computeTrim's y is the trim offset above the client area, so subtracting it twice adds
        // the top and bottom trim.
        WidgetUtil.setPreferredSize(table, new Point(trim.width, listHeight -  2 * trim.y));

        Point size = WidgetUtil.getPreferredSize(shell);
        // The popup is never narrower than the anchor.
        return new Rectangle(0, 0, Math.max(minWidth, size.x), size.y);
    }

    /**
     * Display filter: keyboard navigation, hiding on clicks outside, on focus loss and on traversal.
     */
    private void handleEvent(@NotNull Event event) {
        switch (event.type) {
            case SWT.KeyDown:
                handleKey(event);
                break;
            case SWT.MouseDown:
                // Clicks inside the popup or on the anchor and its children keep it open.
                if (event.widget instanceof Control control && !isInside(control)) {
                    hide();
                }
                break;

            case SWT.FocusOut:
                // Runs through Cleanup.runSafely like the other deferred actions, so the check
                // sees the control that finally got focus.
                Cleanup.runSafely(() -> {
                    Control focused = parent.getDisplay().getFocusControl();
                    // Focus staying inside, on the anchor, or going back to the earlier owner
                    // keeps the popup.
                    if (focused != null && (focused == previousFocus || isInside(focused))) {
                        return;
                    }
                    hide();
                }, shell);
                break;
            // Escape hides deferred, Return is swallowed (KeyDown activates the row), Tab hides.
            case SWT.Traverse:
                switch (event.detail) {
                    case SWT.TRAVERSE_ESCAPE:
                        Cleanup.runSafely(this::hide, shell);
                        consume(event);
                        return;

                    case SWT.TRAVERSE_RETURN:
                        consume(event);
                        return;

                    // Falls through to return without consuming, so the tab traversal still
                    // happens after hiding.
                    case SWT.TRAVERSE_TAB_PREVIOUS:
                    case SWT.TRAVERSE_TAB_NEXT:
                        hide();
                    default:
                        return;
                }
        }
    }

    /**
     * Handles list navigation, activation and Escape; key combinations with modifiers and other
     * keys pass through.
     *
     * @param event the KeyDown event.
     */
    private void handleKey(@NotNull Event event) {
        // Key combinations with modifiers, such as Ctrl+Down, are left to other handlers.
        if ((event.stateMask & SWT.MODIFIER_MASK) != 0) {
            return;
        }
        switch (event.keyCode) {
            case SWT.ARROW_UP:
                moveSelection(-1, event);
                break;
            case SWT.ARROW_DOWN:
                moveSelection(1, event);
                break;
            case SWT.PAGE_UP:
                moveSelection(-getPageSize(), event);
                break;
            case SWT.PAGE_DOWN:
                moveSelection(getPageSize(), event);
                break;
            case SWT.HOME:
                // Moving by the negative count always clamps to the first row; END likewise clamps
                // to the last.
                moveSelection(-listView.getCount(), event);
                break;
            case SWT.END:
                moveSelection(listView.getCount(), event);
                break;
            case SWT.CR:
            case SWT.KEYPAD_CR: // Enter
                consume(event);
                activateSelected();
                break;
            case SWT.ESC:
                consume(event);
                hide();
                break;
            default:
                return;
        }
    }

    /**
     * Whether the control belongs to the popup shell or is the anchor or one of its children.
     */
    private boolean isInside(@NotNull Control control) {
        // Any control hosted in the popup shell counts as inside.
        if (control.getShell() == shell) {
            return true;
        }
        Control c = control;
        // Walks the ancestors up to the top, looking for the anchor.
        while (c != null) {
            if (c == parent) {
                return true;
            }
            c = c.getParent();
        }
        return false;
    }

    /** Number of rows that fit into the table's client area, at least 1. */
    private int getPageSize() {
        Table table = listView.getTable();
        // Example: a client height of 200 with 20-pixel rows gives 10.
        return Math.max(1, table.getClientArea().height / table.getItemHeight());
    }

    /**
     * Moves the selection by {@code delta} rows, clamped to the list, and swallows the event.
     */
    private void moveSelection(int delta, @NotNull Event event) {
        // Example: index 3 with 10 rows and a delta of 10 lands on 9.
        int index = Math.clamp(listView.getSelectedIndex() + delta, 0, listView.getCount() - 1);
        listView.setSelectedIndex(index);
        consume(event);
    }

    /**
     * Hides the popup, then runs {@link #onMore} for the "More" row or hands the selected
     * conversation to {@link #onSelect}.
     */
    private void activateSelected() {
        ConversationSelector selected = listView.getSelection();
        if (selected != null) {
            // Hiding first disposes the shell, removes the filters and runs the dispose callback
            // before onMore or onSelect.
            hide();
            if (selected instanceof MoreConversationsSelector) {
                Check.notNull(onMore).run();
            } else {
                onSelect.accept((NewConversationSelection) selected);
            }
        }
    }

    /** Swallows the event. */
    private static void consume(@NotNull Event event) {
        // Setting the type to None stops further listeners; doit false cancels the default
        // handling.
        event.type = SWT.None;
        event.doit = false;
    }
}
