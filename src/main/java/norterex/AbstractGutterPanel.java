/*
 * Lays out and paints a panel inside one SWT Composite: an optional header on top, a fixed-width
 * gutter strip (an OverviewRuler) on the left or right, a content canvas column, and a body
 * control filling the rest. The container's paint listener draws 1-pixel border lines between
 * these parts. Subclasses supply the header, body and content through the factory methods and must
 * call createControls before getContent or setContentVisible are used. Each size or alignment
 * setter stores its value and relayouts only when the value changes. layoutChildren and paint both
 * derive positions from the same fields, so their pixel arithmetic must stay in step.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractGutterPanel implements EdtExecutor {
	private final Composite container;

	private final LineDocument options;

	private final boolean hasGutter;

	/**
	 * Unscaled: 8 when a gutter is requested, otherwise 0; every pixel use multiplies it by scale.
	 */
	private final int gutterWidth;
	private final int scale;

	@Nullable
	private Control header;
	@Nullable
	private OverviewRuler gutterPane;
	private PaintableCanvas content;
	private Control body;

	private boolean contentVisible = true;
	private boolean leftAligned = true;
	private int contentWidth;
	private int gutterHeight;
	private int bodyHeight;

	/**
	 * Read once in createControls. When it is non-null, the content and body lose their 1-pixel
	 * side borders, and the top and bottom lines are shown only when there is a header.
	 */
	@Nullable
	private Boolean optionalState;
	private boolean showTopLine;
	private boolean showBottomLine;
	private boolean collapsed;

	@Nullable
	protected abstract Control createHeader(@NotNull Composite composite);

	@NotNull
	protected abstract Control createBody(@NotNull Composite composite);

	@NotNull
	protected abstract PaintableCanvas createContent(@NotNull Composite composite);

	protected AbstractGutterPanel(@NotNull Composite composite, @NotNull LineDocument lineDocument, boolean hasGutter) {
		if (composite == null) {
			throwNullError(0);
		}
		if (lineDocument == null) {
			throwNullError(1);
		}

		this.options = lineDocument;
		this.hasGutter = hasGutter;
		this.gutterWidth = hasGutter ? 8 : 0;
		container = new Composite(composite, SWT.NONE);
		container.setLayout(new GutterPanelLayout(this));
		container.addListener(SWT.Paint, this::paint);
		scale = ScaleUtil.getScaleUnit(container);
	}

	@Override
	public final boolean isDisposed() {
		return container.isDisposed();
	}

	@Nullable
	protected Boolean getOptionalState() {
		return null;
	}

	protected boolean isTopLineAllowed() {
		return true;
	}

	protected boolean isBottomLineAllowed() {
		return true;
	}

	public final boolean hasHeader() {
		return header != null;
	}

	public final void setLeftAligned(boolean isLeftAligned) {
		if (isLeftAligned == this.leftAligned) {
			return;
		}

		this.leftAligned = isLeftAligned;
		relayout();
	}

	/**
	 * Requires createControls to have run, since content is dereferenced directly.
	 */
	protected void setContentVisible(boolean isVisible) {
		if (isVisible == this.contentVisible) {
			return;
		}

		this.contentVisible = isVisible;
		this.content.setVisible(isVisible);
		relayout();
	}

	@Nullable
	public final OverviewRuler getGutterPane() {
		return gutterPane;
	}

	/**
	 * Throws IllegalStateException until createControls has assigned content.
	 */
	@NotNull
	public final PaintableCanvas getContent() {
		PaintableCanvas canvas = this.content;
		if (canvas == null) {
			throwNullError(2);
		}
		return canvas;
	}

	protected final void setContentWidth(int width) {
		if (width == this.contentWidth) {
			return;
		}

		this.contentWidth = width;
		relayout();
	}

	protected final void setGutterHeight(int height) {
		if (height == this.gutterHeight) {
			return;
		}

		this.gutterHeight = height;
		relayout();
	}

	protected final void setBodyHeight(int height) {
		if (height == this.bodyHeight) {
			return;
		}

		this.bodyHeight = height;
		relayout();
	}

	/**
	 * The same 5*scale gap that layout and paint leave below the header.
	 */
	public final int getSpacing() {
		return 5 * this.scale;
	}

	public final int getHeaderHeight() {
		return (header != null) ? header.getSize().y : 0;
	}

	public final int getGutterWidth() {
		return gutterWidth * scale;
	}

	/**
	 * Creates the children in header, gutter, body, content order, then fixes the border flags. A
	 * header forces both lines on; otherwise each line shows only when getOptionalState is null
	 * and its allowed hook returns true. These flags are not recomputed later.
	 */
	protected final void createControls() {
		header = createHeader(this.container);
		gutterPane = hasGutter ? new OverviewRuler(this.container) : null;
		body = createBody(this.container);
		content = createContent(this.container);

		boolean hasHeader = (header != null);
		optionalState = getOptionalState();
		showTopLine = hasHeader || ((optionalState == null) && isTopLineAllowed());
		showBottomLine = hasHeader || ((optionalState == null) && isBottomLineAllowed());

	}

	public final Composite getComposite() {
		return container;
	}

	protected final void refresh() {
		container.update();
	}

	public final Display getDisplay() {
		return container.getDisplay();
	}

	public final boolean isShown() {
		return container.isVisible();
	}

	public final Point getSize() {
		return container.getSize();
	}

	public final void setSize(@NotNull Point point) {
		if (point == null) {
			throwNullError(3);
		}

		WidgetUtil.setSize(container, point);
	}

	public final boolean isEnabled() {
		return container.isEnabled();
	}

	/**
	 * Unlike relayout, this lays out the whole subtree; collapsing drops the bottom border line in
	 * both layout and paint.
	 */
	public void setCollapsed(boolean isCollapsed) {
		if (this.collapsed == isCollapsed) {
			return;
		}

		this.collapsed = isCollapsed;
		this.container.layout(true, true);
	}

	private void relayout() {
		container.layout();
		container.redraw();
	}

	/**
	 * Example with scale 2, no header, the top line shown, gutter 8 and a visible 50-pixel
	 * content: width 400 + 16 + 50 + 2 = 468, height 200 + 1 = 201. The final 2 covers the left
	 * and right border columns.
	 */
	final Point computePreferredSize(boolean forceLayout) {
		int width = 200 * scale;
		int height = 100 * scale;

		if (header != null) {
			height += WidgetUtil.computeSize(header, forceLayout).y + (5 * scale);
		}

		if (showTopLine) {
			height++;
		}

		width += gutterWidth * scale;

		if (contentVisible) {
			width += contentWidth;
		}

		width += 2;
		return new Point(width, height);
	}

	/**
	 * Example with scale 1, width 300, a left-aligned gutter, contentWidth 50 and a null
	 * optionalState: the gutter sits at x 0, the content at x 9 with width 50, and the body at x
	 * 60 with width 239. That leaves columns 8, 59 and 299 for the border lines that paint draws.
	 */
	void layoutChildren(boolean forceLayout) {
		Point point = container.getSize();
		// When not left-aligned, the gutter hugs the right edge and the body starts at x 0.
		int gutterX = leftAligned ? 0 : (point.x - gutterWidth * scale);
		int bodyWidth = point.x - gutterWidth * scale;

		int bodyX = leftAligned ? gutterWidth * scale : 0;

		int y = 0;
		if (header != null) {
			Point pref = WidgetUtil.computeSize(header, forceLayout);
			WidgetUtil.setBounds(bodyX, 0, bodyWidth, pref.y, header);
			y += pref.y + (5 * scale);
		}

		if (showTopLine) {
			y++;
		}

		if (gutterPane != null) {
			WidgetUtil.setBounds(gutterX, y, this.gutterWidth * scale, this.gutterHeight, gutterPane);
		}

		if (this.contentVisible) {
			// Skip one pixel for the content's left border line.
			if (this.optionalState == null) {
				bodyX += 1;
				bodyWidth--;
			}

			WidgetUtil.setBounds(bodyX, y, this.contentWidth, this.bodyHeight, this.content);
			bodyX += contentWidth;
			bodyWidth -= contentWidth;
		}

		// The body takes all remaining height, minus one row for the bottom line unless collapsed.
		int heightLeft = point.y - y;
		if (showBottomLine && !this.collapsed) {
			heightLeft--;
		}

		// Leave one column on each side for the body's border lines.
		if (optionalState == null) {
			bodyX++;
			bodyWidth -= 2;
		}

		WidgetUtil.setBounds(bodyX, y, bodyWidth, heightLeft, body);
	}

	/**
	 * Draws the borders as 1-pixel filled rectangles in the theme border color. It then repaints,
	 * in the container background, the spots no child covers: the gutter below gutterHeight, the
	 * header gap, the gutter strip beside the header, and the area under the content column.
	 */
	private void paint(Event event) {
		event.gc.setBackground(ThemeColors.getBorderColor((Control) container));
		Point point = container.getSize();
		int x1 = 0;
		int x2 = point.x - 1;

		if (leftAligned) {
			x1 += gutterWidth * scale;
		} else {
			x2 -= gutterWidth * scale;
		}

		int y1 = 0;
		int y2 = point.y - 1;

		if (header != null) {
			y1 = header.getSize().y + (5 * scale);
		}

		// fillY marks where the header gap ends; gutterBottom is where the ruler stops and the
		// background fill starts.
		int fillY = y1;
		int gutterBottom = fillY + this.gutterHeight;

		if (showTopLine) {
			drawHorizontalLine(x1, y1, x2 - x1 + 1, event);
			y1++;
		}

		int contentX = x1;
		int yForBottomLine = y1 + this.bodyHeight;

		if (this.contentVisible) {
			// The content's left border spans bodyHeight + 1 rows and a line beneath closes its
			// bottom; x1 then moves past the content and its border.
			drawVerticalLine(x1, y1, this.bodyHeight + 1, event);
			drawHorizontalLine(x1 + 1, yForBottomLine, this.contentWidth, event);
			x1 += this.contentWidth + 1;
		}

		if (showBottomLine && !this.collapsed) {
			drawHorizontalLine(x1, y2, x2 - x1 + 1, event);
			y2--;
		}

		if (optionalState == null) {
			drawVerticalLine(x1, y1, y2 - y1 + 1, event);
			drawVerticalLine(x2, y1, y2 - y1 + 1, event);
		}

		// clear the areas not covered by child controls
		event.gc.setBackground(container.getBackground());

		if (leftAligned) {
			event.gc.fillRectangle(0, gutterBottom, this.gutterWidth * scale, point.y - gutterBottom);
		} else {
			event.gc.fillRectangle(point.x - (this.gutterWidth * scale), gutterBottom, this.gutterWidth * scale, point.y - gutterBottom);
		}

		// Only a header makes fillY positive, so these fills cover the 5*scale gap and the gutter
		// beside the header.
		if (fillY > 0) {
			event.gc.fillRectangle(0, fillY - (5 * scale), point.x, 5 * scale);
			event.gc.fillRectangle(leftAligned ? 0 : (point.x - this.gutterWidth * scale), 0, this.gutterWidth * scale, fillY - (5 * scale));
		}

		if (this.contentVisible) {
			event.gc.fillRectangle(contentX, yForBottomLine + 1, this.contentWidth + 1, point.y - yForBottomLine - 1);
		}

	}

	private void drawVerticalLine(int x, int y, int length, Event event) {
		event.gc.fillRectangle(x, y, 1, length);
	}

	private void drawHorizontalLine(int x, int y, int length, Event event) {
		event.gc.fillRectangle(x, y, length, 1);
	}

	/**
	 * Index 2 marks a null return and throws IllegalStateException; every other index throws
	 * IllegalArgumentException.
	 */
	private static void throwNullError(int argumentIndex) {
		String message = String.format((argumentIndex == 2) ? "@NotNull method must not return null" : "Argument %s for @NotNull parameter must not be null", new Object[] {
			(argumentIndex == 1) ? "1" : "0" });
		RuntimeException ex = (argumentIndex == 2) ? new IllegalStateException(message) : new IllegalArgumentException(message);
		throw ex;
	}
}
