/*
 * Draws a remote-branch decoration: an L-shaped line in the branch color runs from the top of the
 * cell down to about mid-height, then across toward the glyph drawn at offset. The width is offset
 * plus the glyph width, and the height is the glyph's height. The GC's foreground, line width and
 * antialias are restored after drawing.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

class ConnectorIcon implements Brush {
	final Color color;
	final int lineWidth;
	final UrlRenderable geometry;
	final int offset;

	ConnectorIcon(BranchCellRenderer owner, Color color, int lineWidth, UrlRenderable geometry, int offset) {
		this.color = color;
		this.lineWidth = lineWidth;
		this.geometry = geometry;
		this.offset = offset;
	}

	@Override
	public void paint(int x, int y, int availableHeight, @NotNull GC gc) {
		Color foreground = gc.getForeground();
		int previousLineWidth = gc.getLineWidth();
		int antialias = gc.getAntialias();
		try {
			gc.setForeground(color);
			gc.setLineWidth(lineWidth);
			gc.setAntialias(SWT.ON);

			// draw the L-shaped connector
			int cx = x + geometry.getWidth() / 2;
			int mx = x + offset;
			int my = y + availableHeight / 2 - 3 + lineWidth + geometry.getHeight() / 16;
			// The horizontal leg stops three line widths short of the glyph.
			gc.drawPolyline(new int[]{cx, y, cx, my, mx - 3 * lineWidth, my});

			geometry.paint(mx, y, availableHeight, gc);
		} finally {
			gc.setForeground(foreground);
			gc.setLineWidth(previousLineWidth);
			gc.setAntialias(antialias);
		}
	}

	@Override
	public int getWidth() {
		return offset + geometry.getWidth();
	}

	@Override
	public int getHeight() {
		return geometry.getHeight();
	}
}
