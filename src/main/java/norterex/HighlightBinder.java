package norterex;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A text pane of the diff and merge editors as its gutters see it: its widget, visible lines, caret and styler. */
public interface HighlightBinder extends DiffLineSource {
    @NotNull
    SpacedStyledText getStyledText();

    @NotNull
    Drawable getCanvas();

    Font getFont();

    boolean isReady();

    int getLineCount();

    int getFirstVisibleLine();

    int getLastVisibleLine();

    int getCaretLine();

    void addCaretListener(@NotNull CaretListener listener);

    int getLineY(int line);

    int getLineHeightAt(int line, boolean includeSpacing);

    int getLineOffset(int line);

    @Nullable
    LineStyler getStyler();

    boolean isPaintSuppressed();

    int getHighlightMode();

    @Nullable
    ColorArrayProvider getColorProvider();

    // the pane's lines as the rows of a blame annotation column (SelectableRowList) see them

    @NotNull
    default Drawable getDrawable() {
        return getCanvas();
    }

    default Font getTextFont() {
        return getFont();
    }

    default int getRowCount() {
        return getLineCount();
    }

    @Nullable
    default Object getItem(int row) {
        return getRowData(row);
    }

    default int getFirstVisibleRow() {
        return getFirstVisibleLine();
    }

    default int getLastVisibleRow() {
        return getLastVisibleLine();
    }

    default int getRowY(int row) {
        return getLineY(row);
    }

    default int getRowHeight(int row, boolean includeSpacing) {
        return getLineHeightAt(row, includeSpacing);
    }

    /** The visible row at the y position, null below the last one. */
    @Nullable
    default Integer getRowAt(int y) {
        for (int row = getFirstVisibleLine(); row <= getLastVisibleLine() && row < getLineCount(); row++) {
            final int top = getLineY(row);
            if (y >= top && y < top + getLineHeightAt(row, true)) {
                return row;
            }
        }
        return null;
    }

    /** Scrolls the pane by the rows (forward for a positive count). */
    default void scrollRows(int rows) {
        final SpacedStyledText text = getStyledText();
        text.setTopIndex(Math.max(0, text.getTopIndex() + rows));
    }

    /** Gives the text its context menu: on each request the supplied contributor fills it for the line at the caret. */
    static void bind(@NotNull StyledText text, @NotNull Supplier<MenuItemContributor> contributor) {
        text.addListener(SWT.MenuDetect, event -> {
            final MenuItemContributor items = contributor.get();
            if (items == null) {
                event.doit = false;
                return;
            }
            final Menu menu = new Menu(text);
            items.createMenuItems(text.getLineAtOffset(text.getCaretOffset()), null, new ActionSink(true, menu));
            if (menu.getItemCount() == 0) {
                menu.dispose();
                event.doit = false;
                return;
            }
            menu.addListener(SWT.Hide, e -> text.getDisplay().asyncExec(menu::dispose));
            menu.setLocation(event.x, event.y);
            menu.setVisible(true);
        });
    }
}
