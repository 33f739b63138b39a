/*
 * Draws extra decorations over a SpacedStyledText and supplies its per-character styles. install
 * wires a painter to the widget's paint event and line-style callback. styleLine turns line colors
 * and marker ranges from the ColorSource into SWT style runs. paint walks the visible lines,
 * drawing 2-pixel marker bars, wrap arrows, top and bottom line marks, selection or whole-line
 * text repaints, and line-ending symbols. Static fields read the symbol settings once when the
 * class loads, but the drawEof flag is checked on every paint.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StyledTextPainter {
	private final static com.miratra.q.core.prop.BooleanProp drawEofProperty = new DrawEofProperty();
	/**
	 * The lf and cr symbols are read once at class load, so later setting changes do not reach
	 * them; drawEof is queried on each paint.
	 */
	private final static String lfSymbol = new LineFeedSymbolProperty().getValue();
	private final static String crSymbol = new CrSymbolProperty().getValue();
	final static String tabSymbol = new TabSymbolProperty().getText();
	final static String spaceSymbol = new SpaceSymbolProperty().getText();
	private final SpacedStyledText textComponent;
	private final ColorSource colorSource;
	private final StyleColorProvider settings;

	/**
	 * Painting is skipped while the binder suppresses it; the highlight mode and color provider
	 * are fetched from the binder on each callback, not captured here.
	 */
	public static void install(@NotNull HighlightBinder binder, @NotNull StyleColorProvider settings) {
		if (binder == null) {
			throwNullError(0);
		}

		if (settings == null) {
			throwNullError(1);
		}

		LineStyler lineStyler = binder.getStyler();
		ColorSourceAdapter colorSourceAdapter = new ColorSourceAdapter(lineStyler, binder);
		final StyledTextPainter painter = new StyledTextPainter(binder.getStyledText(), colorSourceAdapter, settings);
		binder.getStyledText().addListener(SWT.Paint, e -> {
			if (binder.isPaintSuppressed()) {
				return;
			}

			painter.paint(e, binder.getHighlightMode());
		});
		binder.getStyledText().addLineStyleListener(e -> painter.styleLine(e, binder.getColorProvider()));
	}

	public StyledTextPainter(@NotNull SpacedStyledText textComponent, @NotNull ColorSource colorSource, @NotNull StyleColorProvider settings) {
		if (textComponent == null) {
			throwNullError(2);
		}

		if (colorSource == null) {
			throwNullError(3);
		}

		if (settings == null) {
			throwNullError(4);
		}

		this.textComponent = textComponent;
		this.colorSource = colorSource;
		this.settings = settings;
	}

	/**
	 * Covers every line from the one at the top of the damaged area to the one at its bottom: it
	 * gathers marker effects, draws line marks, then repaints text. A negative edge offset or a
	 * marker starting past the text ends the whole pass, leaving later lines undrawn.
	 */
	public void paint(Event event, int highlightMode) {
		Font font = textComponent.getFont();
		if (font.isDisposed()) {
			return;
		}

		GC gc = event.gc;
		gc.setFont(font);

		int charWidth = (int) gc.getFontMetrics().getAverageCharacterWidth();
		final Point selRange = textComponent.getSelection();
		int selectionStart = selRange.x;
		int selectionEnd = selRange.y;
		final int startLine = textComponent.getLineIndex(event.y);
		final int endLine = textComponent.getLineIndex(event.y + event.height);
		Rectangle textArea = textComponent.getClientArea();
		final int clientLeft = textArea.x + textComponent.getLeftMargin();
		final int clientRight = textArea.x + textArea.width;
		int currentLine = textComponent.getLineAtOffset(textComponent.getCaretOffset());
		boolean wordWrap = textComponent.getWordWrap();

		for (int line = startLine; line <= endLine; ++line) {
			int lineStartOffset = textComponent.getOffsetAtLine(line);
			int linePixel = textComponent.getLinePixel(line);
			Point start = textComponent.getLocationAtOffset(lineStartOffset);
			String text = textComponent.getLine(line);
			int textLength = text.length();
			int lineEndOffset = lineStartOffset + textLength;
			Point lineEndLocation = textComponent.getLocationAtOffset(lineEndOffset);
			// Without word wrap, the edges are the offsets at the visible client borders, capped
			// at the line's end location, so only on-screen text is repainted.
			int leftEdge = wordWrap ? lineStartOffset : textComponent.getOffsetAtPoint(new Point(Math.min(clientLeft, lineEndLocation.x), start.y));
			int rightEdge = wordWrap ? lineEndOffset : textComponent.getOffsetAtPoint(new Point(Math.min(clientRight, lineEndLocation.x), start.y));
			if (leftEdge < 0 || rightEdge < 0) {
				return;
			}

			// One pixel less than line height plus spacing; used as the bar and wrap-box height.
			int lineHeight = textComponent.getLineHeight(line) + textComponent.lineSpacingAt(line) - 1;
			gc.setForeground(textComponent.getForeground());
			LineHighlight leftWrapMarker = null;
			LineHighlight rightWrapMarker = null;
			Color background = textComponent.getLineBackground(line);
			if (background == null) {
				background = colorSource.getBackgroundColor(textComponent.getEditable());
			}

			boolean underlined = false;
			List ranges = colorSource.getMarkers(line);
			Iterator markerIterator = ranges.iterator();

			while (markerIterator.hasNext()) {
				LineHighlight marker = (LineHighlight) markerIterator.next();
				int start1 = lineStartOffset + marker.start;
				Point offsetLocation = this.getOffsetLocation(start1);
				Point end1 = this.getOffsetLocation(lineStartOffset + marker.end);
				if (offsetLocation == null) {
					return;
				}

				// A zero-width marker exactly at the selection start counts as outside, so its bar
				// is drawn; only markers after the start and up to the selection end are skipped.
				boolean outsideSelection = start1 <= selectionStart || selectionEnd < start1;
				if (marker.start == marker.end && outsideSelection) {
					gc.setBackground(marker.foreground);
					gc.fillRectangle(offsetLocation.x - 1, offsetLocation.y, 2, lineHeight);
				}

				if (end1 != null) {
					// A left wrap marker starts left of the client area and ends within one
					// character past it. A right wrap marker is the first one starting within a
					// character of the right edge that continues onto a later visual line or past
					// the edge.
					if (offsetLocation.x < clientLeft && end1.x <= clientLeft + charWidth) {
						leftWrapMarker = marker;
					}

					if (offsetLocation.x >= clientRight - charWidth && rightWrapMarker == null && (end1.y > offsetLocation.y || end1.x > clientRight)) {
						rightWrapMarker = marker;
					}
				}

				// The marker continues past this visual row. An underline marker replaces the line
				// background and sets the flag passed on as omitTrailingSpace; a marker starting
				// exactly at the line end gets a 2-pixel bar.
				if (end1 == null || offsetLocation.y < end1.y) {
					if (marker.underline) {
						background = marker.foreground;
						underlined = true;
					} else if (marker.start == textLength) {
						gc.setBackground(marker.foreground);
						gc.fillRectangle(offsetLocation.x - 1, offsetLocation.y, 2, lineHeight);
					}
				}
			}

			Rectangle clipping = gc.getClipping();

			// The saved clipping is restored even if drawing a mark throws, before the text is
			// repainted.
			try {
				boolean current = line == currentLine;
				Color lineForeground = colorSource.getForegroundColor(line, current);
				if (lineForeground != null) {
					LineMarkPainter.drawTopMark(clientLeft, linePixel, textArea.width, lineForeground, gc);
				}

				Color bottomColor = colorSource.getLineDecorationColor(line, current);
				if (bottomColor != null) {
					// The bottom mark sits one pixel above the next line's top.
					LineMarkPainter.drawBottomMark(clientLeft, this.textComponent.getLinePixel(line + 1) - 1, textArea.width, bottomColor, gc);
				}
			} finally {
				gc.setClipping(clipping);
			}

			gc.setBackground(background);
			this.paintLineText(highlightMode, text, line, lineStartOffset, linePixel, underlined, ranges, gc, leftEdge, rightEdge, selectionStart, selectionEnd);
			if (leftWrapMarker != null) {
				this.drawWrapMarker(gc, clientLeft, clientRight, linePixel, lineHeight, leftWrapMarker.background, true, event.display);
			}

			if (rightWrapMarker != null) {
				this.drawWrapMarker(gc, clientLeft, clientRight, linePixel, lineHeight, rightWrapMarker.background, false, event.display);
			}
		}

	}

	/**
	 * Builds one StyleRange slot per character, sharing an instance across adjacent equal slots,
	 * then compresses the slots into event.ranges as (start, length) pairs plus event.styles. A
	 * line background from the ColorSource wins over the color provider. Marker ranges then set
	 * the background to the marker's foreground color while keeping any existing foreground.
	 */
	public void styleLine(LineStyleEvent event, @Nullable ColorArrayProvider colorProvider) {
		int line = textComponent.getLineAtOffset(event.lineOffset);
		Check.assertTrue(event.lineOffset == textComponent.getOffsetAtLine(line));
		int length = event.lineText.length();
		StyleRange[] styleRanges = new StyleRange[length];
		Color lineBackground = colorSource.getLineBackground(line);
		if (lineBackground != null) {
			// One shared instance for the whole line, so it becomes a single run.
			Arrays.fill(styleRanges, new StyleRange(-1, -1, lineBackground, null));
		} else if (colorProvider != null) {
			Color[] colors = colorProvider.getColors(line, styleRanges.length, this.settings);
			if (colors != null) {
				for (int i = 0; i < styleRanges.length; ++i) {
					setRange(styleRanges, i, colors[i], null);
				}
			}
		}

		List markers = colorSource.getMarkers(line);
		Iterator markerIterator = markers.iterator();

		while (markerIterator.hasNext()) {
			LineHighlight marker = (LineHighlight) markerIterator.next();

			// Marker ends are clamped to the line length; a marker starting at or past the end
			// changes nothing.
			for (int pos = marker.start; pos < Math.min(marker.end, length); ++pos) {
				StyleRange existingStyle = styleRanges[pos];
				setRange(styleRanges, pos, existingStyle != null ? existingStyle.foreground : null, marker.foreground);
			}
		}

		// adjacent positions share the same StyleRange instance, so count the runs
		int rangeCount = 0;
		StyleRange previousStyle = null;

		for (StyleRange current : styleRanges) {
			if (current != null && current != previousStyle) {
				++rangeCount;
				previousStyle = current;
			}
		}

		// Example: lineOffset 100 with one run at positions 2 to 4 gives start 102, and at
		// position 5 the length is 100 + 5 - 1 - 102 + 1 = 3.
		event.ranges = new int[rangeCount * 2];
		event.styles = new StyleRange[rangeCount];
		StyleRange activeStyle = null;
		int segmentIndex = 0;

		// Iterating one past the end, with a null style there, closes a run that reaches the last
		// character.
		for (int pos = 0; pos <= styleRanges.length; ++pos) {
			StyleRange styleAtPos = pos == styleRanges.length ? null : styleRanges[pos];
			if (styleAtPos != activeStyle) {
				if (activeStyle != null) {
					event.ranges[segmentIndex * 2 - 1] = event.lineOffset + pos - 1 - event.ranges[segmentIndex * 2 - 2] + 1;
					activeStyle = null;
				}

				if (styleAtPos != null) {
					event.ranges[segmentIndex * 2] = event.lineOffset + pos;
					activeStyle = styleAtPos;
					event.styles[segmentIndex] = styleAtPos;
					++segmentIndex;
				}
			}
		}

	}

	@Nullable
	private Point getOffsetLocation(int offset) {
		// Offsets outside 0 to the character count return null instead of asking the widget.
		return offset >= 0 && offset <= textComponent.getCharCount() ? textComponent.getLocationAtOffset(offset) : null;
	}

	/**
	 * Draws a one-character-wide box filled with the marker background and outlined in black, then
	 * a triangle in the text foreground pointing outward. Example with charW 8 and height 16 on
	 * the left: half width 3, half height 4, centre at leftX + 4, tip at leftX + 1, base at leftX
	 * + 7, spanning the middle row minus 4 to plus 4.
	 */
	private void drawWrapMarker(GC gc, int leftX, int rightX, int y, int highlightHeight, Color wrapColor, boolean isLeft, Display display) {
		gc.setBackground(wrapColor);
		gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		int charW = (int) gc.getFontMetrics().getAverageCharacterWidth();
		int x = isLeft ? leftX : (rightX - charW - 1);
		gc.fillRectangle(x, y, charW + 1, highlightHeight + 1);
		gc.drawRectangle(x, y, charW, highlightHeight);
		int arrowHalfWidth = (int) ((double) charW * 0.4);
		int arrowHalfHeight = (int) ((double) highlightHeight * 0.3);
		int centerX = isLeft ? (leftX + charW / 2) : (rightX - charW / 2);
		int middleY = y + highlightHeight / 2;
		int tipX = centerX + (isLeft ? -arrowHalfWidth : arrowHalfWidth);
		int innerX = centerX + (isLeft ? arrowHalfWidth : -arrowHalfWidth);
		int topY = middleY - arrowHalfHeight;
		int bottomY = middleY + arrowHalfHeight;
		gc.setBackground(textComponent.getForeground());
		gc.fillPolygon(new int[] { innerX, topY, tipX, middleY, innerX, bottomY });
	}

	private void paintLineText(int mode, String text, int lineIndex, int lineStartOffset, int linePixelOffset, boolean omitTrailingSpace, List highlights, GC gc, int paintLeft, int paintRight,
	                           int selectionStart, int selectionEnd) {
		// Mode 0 paints no text. Mode 2 builds line-relative selection ranges, joined with the
		// non-empty highlight ranges when the source's isWordWrap is true. Other modes use one
		// range covering the whole line.
		if (mode != 0) {
			boolean selectionMode = mode == 2;
			List ranges;
			if (selectionMode) {
				IntRange selectionRange = new IntRange(selectionStart - lineStartOffset, selectionEnd - lineStartOffset);
				if (colorSource.isWordWrap()) {
					List highlightRanges = this.toRanges(highlights);
					ranges = IntRange.combine(highlightRanges, selectionRange);
				} else {
					ranges = List.of(selectionRange);
				}
			} else {
				ranges = List.of(new IntRange(0, Integer.MAX_VALUE));
			}

			// The line-ending text is requested only while the drawEof setting is true.
			this.drawTextSegment(lineStartOffset, text, drawEofProperty.getValue() ? this.colorSource.getSymbolText(this.textComponent, lineIndex, omitTrailingSpace) : null, linePixelOffset, selectionMode, ranges, gc,
				paintLeft, paintRight);
		}

	}

	/**
	 * Drops empty or inverted highlights; the result list is never null.
	 */
	@NotNull
	private List toRanges(List highlights) {
		List ranges = new ArrayList<IntRange>(highlights.size());
		Iterator highlightIterator = highlights.iterator();

		while (highlightIterator.hasNext()) {
			LineHighlight highlight = (LineHighlight) highlightIterator.next();
			if (highlight.start < highlight.end) {
				ranges.add(new IntRange(highlight.start, highlight.end));
			}
		}

		if (ranges == null) {
			throwNullError(5);
		}

		return ranges;
	}

	/**
	 * With includeRanges, the whole line is first painted in the default foreground, then the
	 * ranges are overpainted in the default background color up to the offset paintAll returns.
	 * Otherwise only the ranges are painted. The line-ending symbol goes at the x of the line's
	 * end offset.
	 */
	private void drawTextSegment(int lineStartOffset, String lineText, @Nullable String eofMarker, int y, boolean includeRanges, List ranges, GC gc, int paintLeft, int paintRight) {
		OffsetStringPainter segmentPainter = new OffsetStringPainter(gc, textComponent, paintLeft, paintRight);
		int breakOffset;
		if (includeRanges) {
			gc.setForeground(colorSource.getDefaultForeground());
			breakOffset = segmentPainter.paintAll(lineStartOffset, lineText);
			if (ranges.size() > 0) {
				gc.setForeground(colorSource.getDefaultBackground());
				segmentPainter.paintRanges(ranges.iterator(), lineStartOffset, breakOffset, lineText);
			}
		} else {
			gc.setForeground(colorSource.getDefaultBackground());
			segmentPainter.paintRanges(ranges.iterator(), lineStartOffset, lineText.length(), lineText);
		}

		if (eofMarker != null) {
			gc.setForeground(colorSource.getDefaultBackground());
			breakOffset = textComponent.getLocationAtOffset(lineStartOffset + lineText.length()).x;
			drawLineEnding(gc, eofMarker, breakOffset, y);
		}

	}

	/**
	 * Reuses the previous slot's StyleRange when both colors are the same objects, which is what
	 * lets styleLine count runs by identity; index 0 always gets a new instance.
	 */
	private static void setRange(StyleRange[] styleRanges, int index, @Nullable Color fg, @Nullable Color bg) {
		if (index == 0) {
			styleRanges[index] = new StyleRange(-1, -1, fg, bg);
		} else {
			StyleRange prev = styleRanges[index - 1];
			if (prev != null && prev.foreground == fg && prev.background == bg) {
				styleRanges[index] = prev;
			} else {
				styleRanges[index] = new StyleRange(-1, -1, fg, bg);
			}

		}
	}

	/**
	 * Only "\n", "\r\n" and "\r" draw a symbol; any other text draws nothing. With transparency
	 * off, drawString fills behind the symbol with the current background.
	 */
	private static void drawLineEnding(final GC gc, final String e, int x, final int y) {
		String symbol;
		if (e.equals("\n")) {
			symbol = lfSymbol;
		} else if (e.equals("\r\n")) {
			symbol = crSymbol + lfSymbol;
		} else {
			if (!e.equals("\r")) {
				return;
			}

			symbol = crSymbol;
		}

		gc.drawString(symbol, x, y, false);
	}

	/**
	 * Index 5 marks a null return and throws IllegalStateException; other indexes throw
	 * IllegalArgumentException.
	 */
	private static void throwNullError(int argumentIndex) {
		String message = String.format((argumentIndex == 5) ? "@NotNull method must not return null" : "Argument %s for @NotNull parameter must not be null", new Object[] {
			(argumentIndex == 1 || argumentIndex == 3) ? "1" : ((argumentIndex == 4) ? "2" : "0") });
		RuntimeException ex = (argumentIndex == 5) ? new IllegalStateException(message) : new IllegalArgumentException(message);
		throw ex;
	}
}
