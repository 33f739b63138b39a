/*
 * Turns left-button presses and drags in the line-number gutter into whole-line selections in the
 * styled text. A press records the anchor line, selects it, moves focus to the text and captures
 * the mouse. Each move extends the selection from the anchor to the line under the pointer, and
 * release ends the capture and clears the anchor. An anchor of -1 means no drag is in progress, so
 * moves without a prior press are ignored.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/** Selects whole lines of the text when the mouse is pressed and dragged over the line number gutter. */
class LineSelectionListener implements Listener {
	LineSelectionListener(final LineNumberGutter gutter, final SpacedStyledText canvas,
			final HighlightBinder highlightBinder) {
		this.owner = gutter;
		this.textArea = canvas;
		this.editor = highlightBinder;
		this.anchorLine = -1; }

	@Override
	public void handleEvent(final Event event) {
		if (event.type == SWT.MouseMove) {
			if (this.anchorLine < 0) return;

			// Only the y position matters, so x is fixed at 0; a negative offset means no
			// character there and the move is ignored.
			final int offset = this.textArea.getOffsetAtPoint(new Point(0, event.y));

			if (offset >= 0) {
				final int line = this.textArea.getLineAtOffset(offset);

				this.selectLineRange(line); } }
		else if (event.type == SWT.MouseDown) {
			if (event.button != 1) return;
			final int offset = this.textArea.getOffsetAtPoint(new Point(0, event.y));

			if (offset >= 0) {
				final int line = this.textArea.getLineAtOffset(offset);

				this.anchorLine = line;
				this.selectLineRange(this.anchorLine);
				this.textArea.setFocus();
				this.owner.setCapture(true); } }
		else if (event.type == SWT.MouseUp) {
			if (event.button != 1 || this.anchorLine < 0) return;
			this.owner.setCapture(false);
			this.anchorLine = -1; } }

	private void selectLineRange(final int index) {
		if (this.anchorLine < 0 || index < 0) return;
		final int selStart1 = this.editor.getLineOffset(Math.min(this.anchorLine, index));
		// The offset of the following line is the end, so each selected line includes its line
		// break.
		final int selEnd = this.editor.getLineOffset(Math.max(this.anchorLine, index) + 1);
		final boolean backwards = index < this.anchorLine;
		int selStart = backwards ? selEnd : selStart1;
		int selEnd2 = backwards ? selStart1 : selEnd;

		this.textArea.setSelectionRange(selStart, selEnd2 - selStart);
		final int firstIndex = this.editor.getFirstVisibleLine();
		final int lastIndex = this.editor.getLastVisibleLine();
		int targetIndex = firstIndex;

		// scroll by one line when the selection reaches the top or bottom edge
		if (index <= firstIndex + 1) targetIndex = firstIndex - 1;
		else if (index >= lastIndex - 1) targetIndex = firstIndex + 1;

		if (targetIndex != firstIndex && targetIndex >= 0) this.textArea.setTopIndex(targetIndex); }

	private int anchorLine; final SpacedStyledText textArea; final HighlightBinder editor; final LineNumberGutter owner; }
