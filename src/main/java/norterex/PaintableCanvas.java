package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for canvases that paint their own content.
 */
public abstract class PaintableCanvas extends Canvas {
	/** Creates a double-buffered canvas that paints its content on each paint event. */
	protected PaintableCanvas(@NotNull final Composite parent) {
		super(parent, SWT.DOUBLE_BUFFERED);

		ControlThemes.setSkinClass("own", this);

		addListener(SWT.Paint, event -> { if (!event.gc.isDisposed()) paintContent(event); });
	}

	/** Recalculates the width of the canvas. */
	public abstract void updateWidth();

	/** Returns the most recently calculated width for the canvas. */
	public abstract int getWidth();

	/** Draws the content into the canvas. */
	protected abstract void paintContent(@NotNull final Event event);
}
