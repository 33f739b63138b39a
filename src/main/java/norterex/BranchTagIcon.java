/*
 * Paints a rounded filled tag for branch rows, optionally overlaid with a branch tag drawn by
 * GraphElement. Its dimensions come from the size argument through widthFor and heightFor.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

final class BranchTagIcon implements Brush {
	/**
	 * Read once when the class loads, from the option with default 12 and minimum 8; later changes
	 * to the option don't affect it.
	 */
	private static final int baseSize = new BranchIconSettings().getIntValue();
	private final Color fillColor;
	private final Color borderColor;
	private final boolean selected;
	private final boolean active;
	private final boolean withLabel;
	private final int width;
	private final int height;
	private final int size;

	public static int widthFor(int rowHeight) {
		return 4 + baseSize * rowHeight;
	}

	public static int heightFor(int rowHeight) {
		return 4 + GraphElement.laneX(rowHeight);
	}

	public BranchTagIcon(Color fillColor, Color borderColor, boolean selected, boolean active, boolean withLabel, int size) {
		this.fillColor = fillColor;
		this.borderColor = borderColor;
		this.selected = selected;
		this.active = active;
		this.withLabel = withLabel;
		this.width = heightFor(size);
		this.height = widthFor(size);
		this.size = size;
	}

	@Override
	public void paint(int x, int y, int availableHeight, @NotNull GC gc) {
		// The height is kept two pixels below the available height, and the shape is centered
		// vertically within it.
		int effectiveHeight = Math.min(this.height, availableHeight - 2);
		Color previousForeground = gc.getForeground();
		Color previousBackground = gc.getBackground();
		int previousAntialias = gc.getAntialias();

		try {
			gc.setAntialias(1);
			int arc = effectiveHeight < 24 ? 4 : 6;
			gc.setBackground(this.fillColor);
			gc.fillRoundRectangle(x, y + (availableHeight - effectiveHeight) / 2, this.width + 1, effectiveHeight + 1, arc, arc);
			if (this.withLabel) {
				// The label is inset 2 pixels on each side of the filled shape.
				GraphElement.drawJunction(x + 2, y, this.width - 4, availableHeight, this.size, this.borderColor, this.selected, this.active, gc);
			}
		} finally {
			// Antialias and both colors are restored even if drawing throws, so the shared GC is
			// left as it was found.
			gc.setAntialias(previousAntialias);
			gc.setForeground(previousForeground);
			gc.setBackground(previousBackground);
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
}
