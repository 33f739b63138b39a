/*
 * Draws graph rows into an SWT GC and builds text for nodes. The defaults give a renderer with no
 * items by position: getItemAt finds none, handleNodeAt does nothing and no node is selectable.
 * Implementations that need these must override them.
 */
package norterex;

import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NodeRenderer {
	@NotNull
	IntRange createPainter(RowLayout layout, int baseY, int rowHeight, boolean forceDraw, org.eclipse.swt.graphics.GC gc, Display display, Event event);

	void paintRows(List rows, RowLayout layout, Set selectedRows, int firstY, int lastY, int baseY, int rowHeight, boolean paintBorder, boolean paintBackground, ImageCache images, org.eclipse.swt.graphics.GC gc, Display display, Event event);

	void reset();

	void handleNode(@NotNull Collectable node, int baseY, @NotNull RichTextSink painter, @NotNull RenderContext context);

	void appendNodeText(@NotNull Collectable node, StringBuilder builder);

	@Nullable
	default GraphRowItem getItemAt(int y) {
		return null;
	}

	default void handleNodeAt(@NotNull Collectable node, int baseY, RenderContext context) {
	}

	default boolean isNodeSelectable(@NotNull Collectable node) {
		return false;
	}
}
