/*
 * Places the SliderPanel's body and its slider side by side inside the container, leaving a
 * one-pixel frame when the panel is bordered. The body takes all the width left of the slider's
 * preferred width. The slider sits at the right edge, its height shortened by the panel's top and
 * bottom offsets.
 */
package norterex;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

/** Lays out the body and the slider of a {@link SliderPanel} side by side. */
class PanelLayout extends Layout {
	PanelLayout(final SliderPanel value) {
		this.owner = value; }

	protected Point computeSize(final Composite composite, final int widthHint, final int heightHint, final boolean flushCache) {
		final Point dims = WidgetUtil.computeSize(this.owner.body, flushCache);
		final Point rightDims = WidgetUtil.computeSize(this.owner.slider, flushCache);

		int gap = 0;

		if (this.owner.bordered) gap = 2;
		// The extra 2 per axis covers the one-pixel frame on each side.
		return new Point(dims.x + rightDims.x + gap, Math.max(dims.y, rightDims.y) + gap); }

	protected void layout(final Composite composite, final boolean flushCache) {
		final Point dim2 = composite.getSize();
		final int bord = this.owner.bordered ? 1 : 0;
		final Point rightDims = WidgetUtil.computeSize(this.owner.slider, flushCache);

		WidgetUtil.setBounds(bord, bord, Math.max(1, dim2.x - 2 * bord - rightDims.x), dim2.y - 2 * bord, this.owner.body);

		// Container 200×100, bordered, slider 16 wide, offsets 10 and 5: body at (1, 1) sized
		// 182×98, slider at (183, 11) sized 16×83; Math.max keeps both at least 1 pixel.
		WidgetUtil.setBounds(dim2.x - bord - rightDims.x, bord + this.owner.topOffset, rightDims.x, Math.max(1, dim2.y - 2 * bord - this.owner.topOffset - this.owner.bottomOffset), this.owner.slider); }

	final SliderPanel owner; }
