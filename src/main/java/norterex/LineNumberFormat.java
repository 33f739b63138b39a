package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Customizes the labels and colors of the line number gutter.
 */
@SuppressWarnings("SameReturnValue")
public interface LineNumberFormat {
	/** The text label shown in the line number gutter. */
	@NotNull String formatLabel(final int line);

	/** The text used to measure the width of the gutter for the given line count. */
	@NotNull String formatTooltip(final int line);

	/** The optional background color of the line number. */
	@Nullable Color getBackgroundColor(final int line, @NotNull final LineDocument address);

	/** The optional highlight color of the line number. */
	@Nullable Color getHighlightColor(final int line, @Nullable final Color value, @NotNull final LineDocument address);

	/** If `true`, the label text of the gutter is visible. */
	boolean isLabelVisible(final int line); }
