package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A helper object for customizing the visuals of a line. */
public interface LineStyler {
	/** Returns additional data for the line. */
	@Nullable
	Object getLineData(final int line, final DiffLineSource source);

	/** Returns the foreground color of the line, or `null`. */
	@Nullable
	Color getLineForeground(final int line, final DiffLineSource source);

	/** Returns the background color of the line, or `null`. */
	@Nullable
	Color getLineBackground(final int line, final DiffLineSource source, final boolean selected, final boolean focused, final boolean caretLine);

	/** Returns the selection background color. */
	@NotNull
	Color getSelectionBackground();

	/** Returns the color of the mark drawn at the top of the line, or `null` for none. */
	@Nullable
	Color getLeftMarkColor(final int line, final DiffLineSource source, final boolean label);

	/** Returns the color of the mark drawn at the bottom of the line, or `null` for none. */
	@Nullable
	Color getBottomMarkColor(final int line, final DiffLineSource source, final boolean label);

	/** Returns the line highlight color. */
	@NotNull
	Color getLineHighlightColor();

	/** Returns the marker color. */
	@NotNull
	Color getMarkerColor();

	/** Returns the border color. */
	@NotNull
	Color getBorderColor();

	/** Returns the text color. */
	@NotNull
	Color getTextColor();

	/** Returns the gutter color. */
	Color getGutterColor(final boolean active);

	/** Returns the annotations of the line. */
	List getLineAnnotations(final int line, final DiffLineSource source);

	/** Invalidates cached state. */
	void invalidate();

	/** Returns whether highlighting is enabled. */
	boolean isHighlightEnabled();

	/** Returns the tooltip text for the line, or `null`. */
	@Nullable
	String getTooltipText(SpacedStyledText canvas, final int line, final boolean local); }
