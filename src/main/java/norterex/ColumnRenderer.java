package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Scrollable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The owner-drawn column of a {@link TableView}: each row is painted as its decoration (an icon, if any) followed by its label. */
public abstract class ColumnRenderer<T> {
    private static final int GAP = 4;

    private final @NotNull String title;
    private @Nullable ColumnStyle style;
    private @Nullable Control control;

    protected ColumnRenderer(@NotNull String title) {
        this.title = title;
    }

    public @NotNull String getTitle() {
        return title;
    }

    public void setStyle(@NotNull ColumnStyle style) {
        this.style = style;
    }

    public abstract int compare(@NotNull T rowA, @NotNull T rowB, boolean useNumbers);

    /** The text of a row, as the default label shows it. */
    protected void describe(@NotNull T row, @NotNull RichTextSink sink) {
        sink.appendText(String.valueOf(row));
    }

    /** Puts the row's label into the layout and grows the event by it: the larger height, the width added. */
    protected void sizeLabel(@NotNull T row, @NotNull TextLayout layout, @NotNull Event event) {
        StyledTextBuilder builder = new StyledTextBuilder();
        describe(row, builder);
        prepareLayout(builder, layout, event);
        Rectangle bounds = layout.getBounds();
        event.height = Math.max(event.height, bounds.height);
        event.width += bounds.width;
    }

    /** Draws the label that {@link #sizeLabel} put into the layout; x, y is its top left, width the room up to the right edge. */
    protected void drawLabel(@NotNull T row, int x, int y, int width, int height, @NotNull TextLayout layout, @NotNull GC gc,
                             @NotNull Event event, boolean selected) {
        layout.draw(gc, x, y);
    }

    public @NotNull String plainText(@NotNull T row) {
        StyledTextBuilder builder = new StyledTextBuilder();
        describe(row, builder);
        return builder.getText();
    }

    /** The tooltip of a row; none unless a column writes one. */
    public void appendText(@NotNull T row, int column, @NotNull RichTextSink sink) {
    }

    public @Nullable Brush createDecoration(@NotNull T row) {
        return null;
    }

    /** The width the row needs: its decoration, a gap and its label. */
    protected int measureWidth(@NotNull T row) {
        Control target = Check.notNull(control);
        GC gc = new GC(target);
        TextLayout layout = new TextLayout(target.getDisplay());
        try {
            Event event = new Event();
            event.widget = target;
            event.display = target.getDisplay();
            event.gc = gc;
            Brush decoration = decorationOf(row);
            event.width = decoration != null ? decoration.getWidth() + GAP : 0;
            sizeLabel(row, layout, event);
            return event.width;
        } finally {
            layout.dispose();
            gc.dispose();
        }
    }

    /** Sets the builder's text and styles on the layout in the font of the event's control. */
    protected void prepareLayout(@NotNull StyledTextBuilder builder, @NotNull TextLayout layout, @NotNull Event event) {
        Control target = (Control) event.widget;
        layout.setFont(target.getFont());
        layout.setText(builder.getText());
        for (StyleRange range : builder.toStyleRanges(target)) {
            if (range.font == null && range.fontStyle != SWT.NORMAL) {
                range.font = Cleanup.getTheme().getFont(false, range.fontStyle, 0);
            }
            layout.setStyle(range, range.start, range.start + range.length - 1);
        }
    }

    void attach(@NotNull Control control) {
        this.control = control;
    }

    /** The table's MeasureItem: the row's width and height. */
    void measure(@NotNull T row, @NotNull Event event) {
        Brush decoration = decorationOf(row);
        event.width = measureWidth(row);
        TextLayout layout = new TextLayout(event.display);
        try {
            int eventWidth = event.width;
            sizeLabel(row, layout, event);
            event.width = eventWidth;
        } finally {
            layout.dispose();
        }
        if (decoration != null) {
            event.height = Math.max(event.height, decoration.getHeight());
        }
    }

    /** The table's PaintItem: the decoration at the left of the cell, the label after it, centred vertically. */
    void paint(@NotNull T row, @NotNull Event event, boolean selected) {
        int x = event.x;
        int top = event.y;
        int height = event.height;
        Brush decoration = decorationOf(row);
        if (decoration != null) {
            decoration.paint(x, top, height, event.gc);
            x += decoration.getWidth() + GAP;
        }
        TextLayout layout = new TextLayout(event.display);
        try {
            int eventWidth = event.width;
            sizeLabel(row, layout, event);
            event.width = eventWidth;
            event.height = height;
            int y = top + (height - layout.getBounds().height) / 2;
            Rectangle area = ((Scrollable) event.widget).getClientArea();
            drawLabel(row, x, y, area.x + area.width - x, height, layout, event.gc, event, selected);
        } finally {
            layout.dispose();
        }
    }

    private @Nullable Brush decorationOf(@NotNull T row) {
        return style == ColumnStyle.TEXT ? null : createDecoration(row);
    }
}
