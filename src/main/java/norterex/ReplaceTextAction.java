/*
 * Action labelled with its replacement text that replaces start..end in a StyledText widget and
 * puts the caret after the inserted text.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

final class ReplaceTextAction extends Action2 {
	private final StyledText textWidget;
	private final int start;
	private final int end;
	private final String text;

	public ReplaceTextAction(@NotNull final StyledText textWidget, final int start, final int end, @NotNull final String text) {
		super();
		this.textWidget = textWidget;
		this.start = start;
		this.end = end;
		this.text = text;

		// Requires a non-empty range and a non-empty replacement.
		Check.that(start >= 0);
		Check.that(end > start);
		Check.that(text.length() > 0);
		setText(text);
	}

	@Override
	protected void execute() {
		final int length = textWidget.getCharCount();
		// The text may have shrunk since the action was built; a range past the end is dropped
		// silently. Start 4, end 9 and "word" leave the caret at 8.
		if (end > length) {
			return;
		}

		textWidget.replaceTextRange(start, end - start, text);
		textWidget.setCaretOffset(start + text.length());
	}
}
