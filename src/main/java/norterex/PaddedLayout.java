/*
 * A layout for a composite with exactly one child: it adds the same padding on every side both
 * when computing the preferred size and when placing the child. With zero or several children it
 * reports just twice the padding in each dimension and places nothing.
 */
package norterex;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

final class PaddedLayout extends Layout {

	private final int padding;

	public PaddedLayout(int padding) {
		this.padding = padding;
	}

	/**
	 * Hints are ignored. For example, padding 5 and a 100x40 child give 110x50.
	 */
	protected Point computeSize(Composite composite, int wHint, int hHint,
			boolean flushCache) {
		int w = 2 * this.padding;
		int h = w;

		Control[] children = composite.getChildren();
		if (children.length == 1) {
			Control child = children[0];
			Point pt = WidgetUtil.computeSize(child, flushCache);
			w += pt.x;
			h += pt.y;
		}

		return new Point(w, h);
	}

	/**
	 * Fills the composite minus the padding, but never below the child's preferred size. For
	 * example, a 200x30 composite with padding 5 and a 100x40 child gives bounds 5, 5, 190, 40.
	 */
	protected void layout(Composite composite, boolean flushCache) {
		Control[] children = composite.getChildren();
		if (children.length == 1) {
			Control child = children[0];
			Point pt = WidgetUtil.computeSize(child, flushCache);
			Point cSize = composite.getSize();
			WidgetUtil.setBounds(this.padding, this.padding, Math.max(pt.x, cSize.x - 2
								* this.padding),
					Math.max(pt.y, cSize.y - 2 * this.padding), child);
		}
	}
}
