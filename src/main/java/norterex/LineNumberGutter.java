/*
 * Paints the line-number gutter beside a HighlightBinder editor for its visible lines. When the
 * text has focus it fills the caret line with the selection background. It then draws each
 * formatted label up to a common right bound, adds wrap arrows under word wrap, and finally draws
 * the top and bottom marks the LineStyler supplies. A caret move to another line, a focus change,
 * or a resize under word wrap triggers a redraw, and mouse presses and drags go to a
 * LineSelectionListener. The width changes only in updateWidth.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LineNumberGutter extends PaintableCanvas {@SuppressWarnings("unused")
	public static final LineNumberFormat DEFAULT_FORMAT = new DefaultLineNumberFormat();

	public LineNumberGutter(@NotNull final Composite parent, @NotNull final HighlightBinder holder) {
		super(parent);

		this.editor = holder;

		// activeLine is the caret line seen at the last paint, so caret moves within that line
		// cause no redraw.
		this.editor.addCaretListener((line, pos, length) -> { if (this.activeLine != line) redraw(); });

		final Listener fl = event -> { this.focusIn = event.type == SWT.FocusIn; redraw(); };
		final SpacedStyledText cmp = holder.getStyledText();

		cmp.addListener(SWT.FocusIn, fl);
		cmp.addListener(SWT.FocusOut, fl);
		// Only with word wrap can a resize change how lines split into rows, so only then is the
		// gutter repainted.
		cmp.addListener(SWT.Resize, event -> { if (cmp.getWordWrap()) redraw(); });

		final LineSelectionListener dsl = new LineSelectionListener(this, cmp, holder);

		addListener(SWT.MouseDown, dsl);
		addListener(SWT.MouseUp, dsl);
		addListener(SWT.MouseMove, dsl); }

	public static void drawRepeatedMarks(final int end, final int y1, final int y2, final int gap, final GC gc) {
		for (var y0 = y1; y0 < y2; y0 += gap)
			drawWrapArrow(gc, end, y0, gap); }

	public static void drawWrapArrow(final GC gc, final int x, final int y, final int h) {
		// For h = 15 at x = 10, y = 0: length 3, cx 15, cy 7, ax 22; the curve runs from (15, 3)
		// to (22, 7) and the arrowhead goes from (19, 4) to (22, 7) to (19, 10).
		if (h <= 0) return;
		final int start = Math.max(x, 0);
		final int length = Math.max(1, h / 5);

		final int cx = start + h / 3;

		final int cy = y + h / 2;
		final int ax = start + h - length;

		// A Path holds native resources, so it is disposed in finally even if drawing throws.
		final Path path = new Path(gc.getDevice());

		try {
			path.moveTo(cx, y + length);
			path.cubicTo(cx, cy, cx, cy, ax, cy);
			path.moveTo(ax - length, cy - length);
			path.lineTo(ax, cy);
			path.lineTo(ax - length, cy + length);
			gc.drawPath(path); }
		finally { path.dispose(); } }

	@Override
	public void updateWidth() {
		final GC gc = new GC(this.editor.getCanvas());

		try {
			gc.setFont(this.editor.getFont());
			// With the default format and 250 lines the measured text is "250"; if it is 21 pixels
			// wide, the width becomes 5 + 21 + 5 = 31.
			this.width = 5 + gc.stringExtent(this.format.formatTooltip(this.editor.getLineCount())).x + 5; }
		finally { gc.dispose(); } }

	@Override
	public int getWidth() {
		return this.width; }

	@Override
	protected void paintContent(@NotNull final Event event) {
		if (!this.editor.isReady()) return;

		final int pos = this.editor.getFirstVisibleLine();
		final int bottom = this.editor.getLastVisibleLine();
		final LineStyler view = this.editor.getStyler();
		// Records the painted caret line so the caret listener can skip redundant redraws.
		final int line = this.activeLine = this.editor.getCaretLine();
		final GC gc = event.gc;

		if (line >= pos && line <= bottom && this.focusIn) {
			final Color color = gc.getBackground();

			try { gc.setBackground(view.getSelectionBackground());
				gc.fillRectangle(0, this.editor.getLineY(line), this.width, this.editor.getLineHeightAt(line, true)); }
			finally { gc.setBackground(color); } }

		final Font font = this.editor.getFont();

		// SWT rejects a disposed font on a GC, so labels and marks are skipped in that case.
		if (font.isDisposed()) return;

		gc.setFont(font);

		final int gap = gc.stringExtent("1").y;
		final int wrap = this.editor.getStyledText().getLineHeight();

		// Vertical offset that centers the label in the line's first row: line height 20 and text
		// height 15 give (20 - 15 + 1) / 2 = 3.
		final int size = (wrap - gap + 1) / 2;
		final boolean even = this.editor.getStyledText().getWordWrap();
		final int end = this.width - 5;
		final int fg = ColorKeys.enableAntialias(gc);
		var scale = 0;

		for (var line2 = pos; line2 <= bottom; line2++) {
			final int y1 = this.editor.getLineY(line2);

			// wrapped lines get continuation arrows between the line numbers
			if (even && line2 > pos) drawRepeatedMarks(end - wrap, scale, y1, wrap, gc);

			ColorKeys.drawLabel(this.format.formatLabel(line2), end, y1 + size, gc);

			// scale keeps the bottom of the current line's first row. For the next line, arrows
			// fill the space from there to its top at one per row: previous line at 0, row height
			// 20, next line at 60 gives arrows at 20 and 40.
			scale = y1 + wrap; }

		ColorKeys.restoreAntialias(gc, fg);

		// Marks are drawn in a second pass after antialiasing is restored, so they lie on top of
		// the labels and arrows.
		for (var line2 = pos; line2 <= bottom; line2++) {
			final int top = this.editor.getLineY(line2) - 1;
			final Color color = view.getLeftMarkColor(line2, this.editor, false);

			if (color != null) LineMarkPainter.drawTopMark(0, 1 + top, this.width, color, gc);

			final Color bottomColor = view.getBottomMarkColor(line2, this.editor, false);

			if (bottomColor != null) LineMarkPainter.drawBottomMark(0, top + this.editor.getLineHeightAt(line2, false), this.width, bottomColor, gc); } }

	public LineNumberFormat getFormat() {
		return this.format; }

	public void setFormat(@Nullable final LineNumberFormat value) {
		// null falls back to DEFAULT_FORMAT, so format is never null; the width is not recomputed
		// here.
		this.format = value != null ? value : DEFAULT_FORMAT; }

	private final HighlightBinder editor;
	private int activeLine;
	private LineNumberFormat format;

	private boolean focusIn;

	private int width;

	{ this.activeLine = -1;

	{ this.format = DEFAULT_FORMAT; } } }
