/*
 * Paints a rounded badge filled with an agent status color, holding the status icon and an
 * optional text. The constructor measures icon and text once, using the control's scale and font,
 * and fixes the offsets and total size. draw then only adds those offsets to the given position
 * and centers the badge in the row height.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class BadgeImage implements Brush {
	@NotNull
	private final StatusIcon icon;
	@NotNull
	private final String text;
	@NotNull
	private final Point iconOffset;
	@NotNull
	private final Point textOffset;
	private final int width;
	private final int height;

	BadgeImage(@NotNull AgentStatus status, @NotNull String text, @NotNull Control parent) {
		this.text = text;
		int psdScale = ColorKeys.getScale(parent);
		this.icon = new StatusIcon(status, psdScale, parent.getDisplay());

		Rectangle iconBounds = this.icon.getBounds();
		Rectangle textBounds = measureText(text, parent);
		boolean showsText = !text.isEmpty();
		// With text, the height comes from the bounds of the digits and '+', not from the text
		// itself, so badges with different counts share one height and baseline.
		Rectangle metricsBounds = showsText ? measureText("0123456789+", parent) : textBounds;

		// contentTop is the baseline: one pixel plus the taller of icon and digit bounds, with two
		// more pixels below. For example, an icon 16 high and digits 11 high give contentTop 17
		// and height 19.
		int contentTop = 1 + Math.max(iconBounds.height, metricsBounds.height);
		this.height = contentTop + 2;

		int leftPadding = 3 * psdScale;
		int rightPadding = 3 * psdScale;
		if (showsText) {
			// With text, the right padding grows to clear the rounded corner so the text stays
			// inside the arc.
			rightPadding = computeArcSize(rightPadding, this.height) + psdScale;
		}
		int gap = showsText ? 2 * psdScale : 0;

		int textX = leftPadding + iconBounds.width + gap;
		// Subtracting the bounds' origin puts both the icon's bottom and the text's bottom on
		// contentTop, whatever offset their shapes carry.
		this.iconOffset = new Point(leftPadding - iconBounds.x, contentTop - iconBounds.y - iconBounds.height);
		this.textOffset = new Point(textX - textBounds.x, contentTop - metricsBounds.y - metricsBounds.height);
		this.width = textX + textBounds.width + rightPadding;
	}

	@Override
	public void paint(int x, int y, int h, @NotNull GC gc) {
		int top = y + (h - this.height) / 2;
		// The arc is capped by the width, so a narrow badge still gets a valid rounded rectangle.
		int arc = Math.min(2 * Corners.radiusFor(this.height), this.width);
		Color previousBackground = gc.getBackground();
		int previousAntialias = ColorKeys.enableAntialias(gc);

		try {
			gc.setBackground(this.icon.getStatusColor());
			gc.fillRoundRectangle(x, top, this.width, this.height, arc, arc);
			this.icon.paintColored(x + this.iconOffset.x, top + this.iconOffset.y, previousBackground, gc);
			if (!this.text.isEmpty()) {
				gc.setBackground(previousBackground);
				this.drawText(x + this.textOffset.x, top + this.textOffset.y, gc);
			}
		} finally {
			gc.setBackground(previousBackground);
			ColorKeys.restoreAntialias(gc, previousAntialias);
		}

	}

	@Override
	public int getWidth() {
		return this.width;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	private void drawText(int x, int y, @NotNull GC gc) {
		Path path = new Path(gc.getDevice());
		Transform savedTransform = new Transform(gc.getDevice());
		Transform translatedTransform = new Transform(gc.getDevice());

		try {
			// One copy of the transform is restored in finally. The other is translated to the
			// text position, because the path is built at the origin.
			gc.getTransform(savedTransform);
			gc.getTransform(translatedTransform);
			path.addString(this.text, 0.0F, 0.0F, gc.getFont());
			translatedTransform.translate(x, y);
			gc.setTransform(translatedTransform);
			gc.fillPath(path);
		} finally {
			gc.setTransform(savedTransform);
			translatedTransform.dispose();
			savedTransform.dispose();
			path.dispose();
		}

	}

	private static int computeArcSize(int minimumRadius, int height) {
		int radius = Corners.radiusFor(height);
		double inset = Math.max(0, radius - 2);
		// Gap between the box edge and the arc at an inset of radius minus 2, plus one. For
		// example, radius 6 gives inset 4, sqrt(36-16)=4.47, ceil(1.53)=2 and a result of 3.
		int rounded = 1 + (int)Math.ceil((double)radius - Math.sqrt((double)radius * (double)radius - inset * inset));
		return Math.max(minimumRadius, rounded);
	}

	@NotNull
	private static Rectangle measureText(@NotNull String text, @NotNull Control parent) {
		if (text.isEmpty()) {
			return new Rectangle(0, 0, 0, 0);
		} else {
			Path path = new Path(parent.getDisplay());

			Rectangle measured;
			try {
				path.addString(text, 0.0F, 0.0F, parent.getFont());
				float[] bounds = new float[4];
				path.getBounds(bounds);
				// Flooring the origin and ceiling the far edges makes the integer rectangle cover
				// the fractional path bounds completely.
				int x = (int)Math.floor((double)bounds[0]);
				int y = (int)Math.floor((double)bounds[1]);
				int rightExclusive = (int)Math.ceil((double)(bounds[0] + bounds[2]));
				int bottomExclusive = (int)Math.ceil((double)(bounds[1] + bounds[3]));
				measured = new Rectangle(x, y, rightExclusive - x, bottomExclusive - y);
			} finally {
				path.dispose();
			}

			return measured;
		}
	}
}
