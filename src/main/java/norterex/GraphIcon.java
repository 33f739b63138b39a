/*
 * Base for icons sized in units times a scale and painted vertically centered in a row. paint
 * saves the GC background and shades the icon area translucently when the debug flag is set. It
 * sets the background to the foreground color so subclass fills use it, and restores graphics
 * state and background in finally blocks even if paintIcon throws.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

abstract class GraphIcon implements Brush {
	protected final int widthUnits;
	protected final int heightUnits;
	protected final int scale;

	protected abstract void paintIcon(int x, int y, org.eclipse.swt.graphics.GC gc);

	protected GraphIcon(int widthUnits, int heightUnits, int scale) {
		this.widthUnits = widthUnits;
		this.heightUnits = heightUnits;
		this.scale = scale;
	}

	@Override
	public void paint(int x, int y, int rowHeight, @NotNull org.eclipse.swt.graphics.GC gc) {
		// center the icon vertically within the row
		y += (rowHeight - this.getHeight() + 1) / 2;
		org.eclipse.swt.graphics.Color bg = gc.getBackground();

		try {
			if (GraphIcons.debug) {
				gc.setBackground(new org.eclipse.swt.graphics.Color(255, 0, 255));
				gc.setAlpha(40);
				gc.fillRectangle(x, y, this.getWidth(), this.getHeight());
				gc.setBackground(bg);
				gc.setAlpha(255);
			}

			gc.setBackground(gc.getForeground());
			int stateBits = SwtUtil.saveGraphicsState(gc);

			try {
				this.paintIcon(x, y, gc);
			} finally {
				SwtUtil.restoreGraphicsState(gc, stateBits);
			}
		} finally {
			gc.setBackground(bg);
		}

	}

	@Override
	public int getWidth() {
		return this.widthUnits * this.scale;
	}

	@Override
	public int getHeight() {
		// The height drives centering in paint: heightUnits 4 and scale 2 give 8, so a 20-pixel
		// row shifts y by (20-8+1)/2 = 6.
		return this.heightUnits * this.scale;
	}
}
