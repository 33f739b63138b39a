/*
 * Supplies the gutter's default line-number behaviour: labels are one-based and always visible, no
 * background color is added, and any highlight color passed in is returned unchanged.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The default implementation of {@link LineNumberFormat} showing one-based line numbers. */
class DefaultLineNumberFormat implements LineNumberFormat {
	@Override
	public @NotNull String formatLabel(final int line) {
		return String.valueOf(line + 1); }

	@Override
	public @NotNull String formatTooltip(final int line) {
		// formatLabel adds one back, so this returns the line itself; for a line count of 250 it
		// yields "250", the widest label the gutter has to fit.
		return this.formatLabel(line - 1); }

	@Override
	public @Nullable Color getBackgroundColor(final int line, @NotNull final LineDocument address) {
		return null; }

	@Override
	public @Nullable Color getHighlightColor(final int line, @Nullable final Color other, @NotNull final LineDocument address) {
		return other; }

	@Override
	public boolean isLabelVisible(final int line) {
		return true; } }
