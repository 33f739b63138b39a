/*
 * Adapts an SWT StyledText to the TextView interface by forwarding queries to it and turning SWT
 * range errors into -1 results or silent no-ops. Selection changes made through setSelectionRange
 * or setCaretLine end in revealRange, which scrolls the widget so that the target range sits
 * inside the client area with a margin. Subclasses can change how the vertical position is applied
 * by overriding setTopPixel. They can react in onViewportScrolled, which runs only after the
 * scroll position has really changed.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/// [TextView] implementation that forwards to a [StyledText] widget.
public class StyledTextAdapter implements TextView
{
	protected final StyledText styledText;

	/// Creates an adapter around [styledText].
	///
	/// @param styledText styled text widget.
	public StyledTextAdapter(@NotNull StyledText styledText)
	{
		this.styledText = styledText;
	}

	@Override
	public int getLineCount()
	{
		return styledText.getLineCount();
	}

	@Override
	public String getLine(int lineIndex)
	{
		return styledText.getLine(lineIndex);
	}

	@Override
	public int getCharCount()
	{
		return styledText.getCharCount();
	}

	@Override
	public int getLineAtOffset(int offset)
	{
		try
		{
			return styledText.getLineAtOffset(offset);
		}
		catch (IllegalArgumentException e)
		{
			// StyledText rejects offsets outside its text with IllegalArgumentException, so
			// callers get -1 instead of an exception.
			return -1;
		}
	}

	@Override
	public int getOffsetAtLine(int lineIndex)
	{
		// The line count is accepted as an exclusive end index and maps to the character count,
		// the offset just past the last line, which the widget's getOffsetAtLine would not accept.
		if (lineIndex == styledText.getLineCount())
		{
			return styledText.getCharCount();
		}

		try
		{
			return styledText.getOffsetAtLine(lineIndex);
		}
		catch (IllegalArgumentException e)
		{
			return -1;
		}
	}

	@Override
	public Point getSelection()
	{
		return styledText.getSelection();
	}

	@Override
	public String getSelectionText()
	{
		return styledText.getSelectionText();
	}

	@Override
	public void setSelectionRange(int start, int end)
	{
		try
		{
			// SWT takes a start and a length, so the exclusive end is converted; e.g. start 10 and
			// end 15 select 5 characters. An invalid range also skips the reveal.
			styledText.setSelectionRange(start, end - start);
			selectAndReveal(start, end);
		}
		catch (IllegalArgumentException e)
		{
			// ignore
		}
	}

	@Override
	public void clearSelection()
	{
		styledText.setSelection(styledText.getCaretOffset());
	}

	@Override
	public void setCaretLine(int lineIndex)
	{
		try
		{
			var offset = styledText.getOffsetAtLine(lineIndex);
			// Collapses the selection to the start of the line, which puts the caret there.
			styledText.setSelection(offset);
			selectAndReveal(offset, offset);
		}
		catch (IllegalArgumentException e)
		{
			// ignore
		}
	}

	@Override
	@NotNull
	public Control getControl()
	{
		return styledText;
	}

	/// Scrolls enough to reveal [start, end] with a margin of a fifth of the client area.
	/// If [preferredScrollLines] is non-zero, nothing is scrolled unless the vertical scroll goes in its direction.
	public void revealRange(int start, int end, int preferredScrollLines)
	{
		Check.assertTrue(start <= end);

		// Offsets outside the text cause no scrolling at all.
		if (start < 0 || start > styledText.getCharCount()) return;
		if (end > styledText.getCharCount()) return;

		// Compute pixel ranges in widget coordinates
		Point startPoint = styledText.getLocationAtOffset(start);
		Point endPoint = styledText.getLocationAtOffset(end);
		endPoint.y += styledText.getLineHeight(end); // include full line height for end

		// Locations from getLocationAtOffset are relative to the visible client area, so the
		// deltas computed below are the distances to scroll.
		Rectangle viewRect = styledText.getClientArea();
		int leftMargin = styledText.getLeftMargin();
		viewRect.x += leftMargin;
		viewRect.width -= leftMargin;

		// Margins in pixels
		int pixelMarginX = viewRect.width / 5;
		// Example: a client area 500 pixels high gives a vertical margin of 100 pixels.
		int pixelMarginY = viewRect.height / 5;

		// Horizontal bounds
		startPoint.x -= pixelMarginX;
		endPoint.x += pixelMarginX;

		// Vertical bounds
		startPoint.y -= pixelMarginY;
		endPoint.y += pixelMarginY;

		int width = endPoint.x - startPoint.x;
		int height = endPoint.y - startPoint.y;

		boolean scrolled = false;
		// Redraw is suspended so that the vertical and horizontal changes appear as one repaint.
		styledText.setRedraw(false);
		try
		{
			// Vertical scrolling
			int deltaY;

			if (height >= viewRect.height)
			{
				// Range taller than viewport: ensure start is visible
				deltaY = startPoint.y;
			}
			else
			{
				// Moves the middle of the margined range to the middle of the view; e.g. range y
				// 600..640 with margin 100 and view height 500 gives (500 + 740) / 2 - 250 = 370
				// pixels down.
				int dy = (startPoint.y + endPoint.y) / 2 - viewRect.height / 2;
				deltaY = dy;
			}

			if (deltaY != 0)
			{
				// If preferential direction specified, ensure deltaY has correct sign
				if (preferredScrollLines != 0 && IntUtils.signum(deltaY) != IntUtils.signum(preferredScrollLines))
				{
					// This return also skips horizontal scrolling and onViewportScrolled; the
					// finally block still turns redraw back on.
					return;
				}

				int oldTopIndex = styledText.getTopPixel();
				setTopPixel(oldTopIndex + deltaY);
				// Only a change that the widget actually applied counts as scrolling.
				if (styledText.getTopPixel() != oldTopIndex)
				{
					scrolled = true;
				}
			}

			// Horizontal scrolling
			int deltaX;

			if (width >= viewRect.width)
			{
				// Range wider than viewport: ensure start is visible
				deltaX = startPoint.x;
			}
			else
			{
				// Puts the right edge of the margined range at the width of the view.
				deltaX = endPoint.x - viewRect.width;
			}

			if (deltaX != 0)
			{
				int oldHorizontal = styledText.getHorizontalPixel();
				styledText.setHorizontalPixel(oldHorizontal + deltaX);
				if (styledText.getHorizontalPixel() != oldHorizontal)
				{
					scrolled = true;
				}
			}

			// Notify subclasses after scrolling
			if (scrolled)
			{
				onViewportScrolled();
			}
		}
		finally
		{
			styledText.setRedraw(true);
		}
	}

	/**
	 * Hook for subclasses to change how the vertical position is applied; the base version sets
	 * the widget's top pixel directly.
	 */
	protected void setTopPixel(int topPixel)
	{
		styledText.setTopPixel(topPixel);
	}

	/**
	 * Called at most once per revealRange call, and only when the top or horizontal pixel really
	 * changed; empty by default.
	 */
	protected void onViewportScrolled()
	{
	}

	private void selectAndReveal(int start, int end)
	{
		revealRange(start, end, 0);
	}
}
