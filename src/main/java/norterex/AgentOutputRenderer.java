package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders agent run output into a {@link StyledTextBuilder} and paints the block
 * headers, gutters and frames of the rendered lines inside a {@link StyledText}.
 * Rendering is stateless: the caller passes its state in and gets a
 * {@link LineModel} back.
 */
final class AgentOutputRenderer {
  /** Detail width used for collapsed headers. */
  private static final int COLLAPSED_MAX_CHARS = 160;
  private static final char NEWLINE = '\n';

  /**
   * Renders the whole run for the given spinner tick, using wall-clock time for
   * durations. An empty run renders an empty model.
   */
  @NotNull
  static LineModel render(@NotNull OutputRun run, int tick) {
    return renderAt(run, tick, System.currentTimeMillis());
  }

  /** The block view of the run at the given time (the view of an output pane). */
  @NotNull
  static LineModel render(@NotNull OutputRun run, long nowMs) {
    return renderBlocks(run, nowMs);
  }

  /**
   * Paints the gutters and frames of the dirty slice of the block view (renderBlocks writes its headers as text;
   * paintBlocks draws the header rows of renderAt's model over their placeholder lines).
   */
  static void paint(@NotNull LineModel model, @NotNull StyledText styledText, @NotNull Event event) {
    paintBackgrounds(model, styledText, event);
  }

  static boolean isAtBottom(@NotNull StyledText styledText) {
    return isLastLineVisible(styledText);
  }

  static void scrollToBottom(@NotNull StyledText styledText) {
    scrollToEnd(styledText);
  }

  @NotNull
  static TextChange diffText(@NotNull String before, @NotNull String after) {
    return diffRange(before, after);
  }

  /** Runs {@code onClick} when the text is clicked with the first button. */
  static void attachClickHandler(@NotNull StyledText styledText, @NotNull Runnable onClick) {
    styledText.addListener(SWT.MouseUp, event -> {
      if (event.button == 1) onClick.run();
    });
  }

  /**
   * Same, with an explicit clock for the duration labels.
   */
  @NotNull
  static LineModel renderAt(@NotNull OutputRun run, int tick, long nowMs) {
    StyledTextBuilder text = new StyledTextBuilder();
    Map<Integer, RenderedBlock> blocksByLine = new LinkedHashMap<>();
    int line = 0;
    boolean rendered = false;
    for (OutputItem item : run.items()) {
      if (rendered) {
        int start = text.length();
        text.ensureNewlines(1);
        line = line + (text.length() - start);
      }
      boolean expanded = item.expansion().resolve(true);
      blocksByLine.put(line, buildBlock(item, tick, nowMs, expanded));
      int bodyStart = text.length();
      // A trailing space keeps the block body non-empty, so a block that owns nothing
      // beyond its header line still occupies that line.
      text.appendText(" ");
      if (expanded && item.isExpandable() && !item.text().isBlank()) {
        text.ensureNewlines(1);
        appendBody(text, item);
      }
      String appended = text.getText().substring(bodyStart);
      line = line + Strings.countChar(appended, NEWLINE);
      rendered = true;
    }
    return rendered
        ? new LineModel(text.getText(), text, blocksByLine, List.of())
        : LineModel.empty();
  }

  /**
   * Renders the block view of the run: conversational entries inline as text and
   * every other entry as a single header line. Prompt text that sanitizing changed
   * is recorded as a {@link ReplacedSpan}.
   */
  @NotNull
  static LineModel renderBlocks(@NotNull OutputRun run, long nowMs) {
    StyledTextBuilder text = new StyledTextBuilder();
    Map<Integer, RenderedBlock> blocksByLine = new LinkedHashMap<>();
    List<ReplacedSpan> spansByLine = new ArrayList<>();
    int line = 0;
    boolean rendered = false;
    for (OutputItem item : run.items()) {
      boolean conversational = item.kind() == TranscriptEntryKind.PROMPT
          || item.kind() == TranscriptEntryKind.ASSISTANT_OUTPUT
          || DisplayModelBuilder.isOutcome(item);
      if (conversational && item.text().isBlank()) {
        // Conversational entries without text are left out entirely.
        continue;
      }
      if (rendered) {
        int start = text.length();
        text.ensureNewlines(1);
        line = line + (text.length() - start);
      }
      int startLine = line;
      int bodyStart = text.length();
      RenderedBlock block;
      if (conversational) {
        block = new RenderedBlock(
            item.id(), "", "", "", item.status(), DisplayModelBuilder.isOutcome(item),
            item.kind() == TranscriptEntryKind.PROMPT, true, false, true,
            statusColorKey(item));
        appendWithSpans(text, item, spansByLine);
      } else {
        block = new RenderedBlock(
            item.id(), escapeControls(headerWithElapsed(item, nowMs)),
            summaryText(item), "", item.status(), false, false,
            false, false, false, statusColorKey(item));
        text.setLink(new ColorKey("agent.output.header.background"));
        text.setBackground(new ColorKey("agent.output.header.background"));
        String line1 = DisplayModelBuilder.isSkipMarker(item) ? " " : block.header();
        text.appendText(line1);
        if (!block.detail().isBlank()) {
          text.appendText("  " + block.detail());
        }
        text.setBackground(null);
        text.setLink(null);
      }
      blocksByLine.put(startLine, block);
      String appended = text.getText().substring(bodyStart);
      line = line + Strings.countChar(appended, NEWLINE);
      rendered = true;
    }
    return new LineModel(text.getText(), text, blocksByLine, spansByLine);
  }

  /**
   * Narrows a rendered range to the smallest-change patch: common prefix and suffix
   * are identical between the texts, so only the middle needs replacing.
   */
  @NotNull
  static TextChange diffRange(@NotNull String before, @NotNull String after) {
    int common = Strings.commonPrefixLength(before, after);
    int suffix = Math.min(
        Math.min(before.length(), after.length()) - common,
        Strings.commonSuffixLength(before, after));
    return new TextChange(
        common,
        before.length() - common - suffix,
        after.substring(common, after.length() - suffix));
  }

  /**
   * True when the last line of {@code styledText} is visible between the top and
   * bottom margins of the client area. A view without usable height reports false.
   */
  static boolean isLastLineVisible(@NotNull StyledText styledText) {
    Rectangle area = styledText.getClientArea();
    int top = area.y + styledText.getTopMargin();
    int bottom = area.y + area.height - styledText.getBottomMargin();
    if (bottom <= top || styledText.getLineIndex(bottom - 1) != styledText.getLineCount() - 1) {
      return false;
    }
    // It is the last line; check that the end of the text lies inside the visible band.
    int lastOffset = styledText.getCharCount();
    Point lastPoint = styledText.getLocationAtOffset(lastOffset);
    return lastPoint.y < bottom && lastPoint.y + styledText.getLineHeight(lastOffset) > top;
  }

  /**
   * Scrolls {@code styledText} to its end, clamped at zero.
   */
  static void scrollToEnd(@NotNull StyledText styledText) {
    int target = styledText.getTopPixel()
        + styledText.getLinePixel(styledText.getLineCount())
        + styledText.getBottomMargin() - styledText.getClientArea().height;
    styledText.setTopPixel(Math.max(0, target));
  }

  /**
   * Calls {@code onScroll} when {@code styledText} may have scrolled: on mouse wheel
   * events, scroll bar selection and key input.
   */
  static void hookScroll(@NotNull StyledText styledText, @NotNull Runnable onScroll) {
    Cleanup.assertEdt();
    Listener scrollListener = event -> {
      if (event.doit) onScroll.run();
    };
    styledText.addListener(SWT.MouseVerticalWheel, scrollListener);
    styledText.addListener(SWT.MouseHorizontalWheel, scrollListener);
    styledText.getVerticalBar().addListener(SWT.Selection, scrollListener);
    ScrollBar horizontal = styledText.getHorizontalBar();
    if (horizontal != null) horizontal.addListener(SWT.Selection, scrollListener);
    ScrollWatcher2 watcher = new ScrollWatcher2(styledText, onScroll);
    styledText.addListener(ST.VerifyKey, watcher);
    styledText.addListener(SWT.KeyDown, watcher);
  }

  /**
   * Paints block headers for block starts in the dirty slice. Lines between
   * block starts are continuation text, so they stay on the plain background.
   */
  static void paintBlocks(
      @NotNull LineModel model,
      @NotNull StyledText styledText,
      @Nullable Font transcriptFont,
      @Nullable String highlightKey,
      @NotNull Event event) {
    if (model.blocksByLine().isEmpty()) {
      return;
    }
    Rectangle clientArea = styledText.getClientArea();
    Rectangle clip = clientArea.intersection(event.gc.getClipping());
    int topLine = styledText.getLineIndex(clip.y);
    int bottomLine = styledText.getLineIndex(clip.y + clip.height);
    for (int line = topLine; line <= bottomLine; line++) {
      RenderedBlock block = model.blocksByLine().get(line);
      if (block != null) {
        paintBlock(block, line, styledText, transcriptFont, highlightKey, event, clientArea);
      }
    }
  }

  /**
   * Paints the gutter of each block line in the dirty slice, the header of working
   * blocks in the monospace font, and the top and bottom frame lines of prompt and
   * result blocks.
   */
  static void paintBackgrounds(@NotNull LineModel model, @NotNull StyledText styledText, @NotNull Event event) {
    if (model.blocksByLine().isEmpty()) {
      return;
    }
    Rectangle clientArea = styledText.getClientArea();
    Rectangle clip = clientArea.intersection(event.gc.getClipping());
    if (clip.isEmpty()) {
      return;
    }
    int topLine = styledText.getLineIndex(clip.y);
    int bottomLine = styledText.getLineIndex(clip.y + clip.height);
    int zoom = ScaleUtil.getScaleUnit(styledText);
    int gutterWidth = gutterWidth(zoom);
    // Restore everything this changes on the GC.
    Color background = event.gc.getBackground();
    Color foreground = event.gc.getForeground();
    Font font = event.gc.getFont();
    int lineWidth = event.gc.getLineWidth();
    try {
      for (int line = topLine; line <= bottomLine; line++) {
        RenderedBlock block = model.blockAt(line);
        if (block != null) {
          int lineTop = styledText.getLinePixel(line);
          int lineHeight = styledText.getLinePixel(line + 1) - lineTop;
          event.gc.setBackground(blockBackground(styledText.getDisplay(), block));
          event.gc.fillRectangle(clientArea.x, lineTop, gutterWidth, lineHeight);
          if (DisplayModelBuilder.isWorkingKey(block.id())) {
            // Working blocks draw their header at the start of the line in the monospace font.
            Point point = styledText.getLocationAtOffset(styledText.getOffsetAtLine(line));
            event.gc.setFont(Cleanup.getTheme().getTextFont());
            event.gc.setForeground(styledText.getForeground());
            drawText(event.gc, block.header(), point.x, lineTop, lineHeight);
          }
          boolean framed = block.prompt() || block.result();
          if (framed) {
            // A block start gets a top band; a non-result block gets a bottom band
            // on its last line.
            Rectangle clipping = event.gc.getClipping();
            try {
              if (model.blocksByLine().containsKey(line)) {
                BlockBorders.drawTop(clientArea.x, lineTop, clientArea.width,
                    event.gc.getBackground(), event.gc);
              }
              if (!block.result()
                  && (line + 1 == styledText.getLineCount()
                  || model.blocksByLine().containsKey(line + 1))) {
                BlockBorders.drawBottom(clientArea.x, lineTop + lineHeight - 1,
                    clientArea.width, event.gc.getBackground(), event.gc);
              }
            } finally {
              event.gc.setClipping(clipping);
            }
          }
        }
      }
    } finally {
      event.gc.setBackground(background);
      event.gc.setForeground(foreground);
      event.gc.setFont(font);
      event.gc.setLineWidth(lineWidth);
    }
  }

  /**
   * Builds a rendered block for one item with the collapsed detail width.
   */
  @NotNull
  static RenderedBlock buildBlock(@NotNull OutputItem item, int tick, long nowMs, boolean expanded) {
    return buildBlockWithWidth(item, tick, nowMs, expanded, COLLAPSED_MAX_CHARS);
  }

  /**
   * Appends a conversational entry: prompts as sanitized plain text, recording a
   * {@link ReplacedSpan} where sanitizing changed the text; other entries as
   * markdown.
   */
  private static void appendWithSpans(
      @NotNull StyledTextBuilder out, @NotNull OutputItem item, @NotNull List<ReplacedSpan> spans) {
    String body = item.text().stripTrailing();
    if (item.kind() == TranscriptEntryKind.PROMPT) {
      String source =
          LineText.normalizeLineEndings(MarkdownRenderer.normalize(body)).stripTrailing();
      String replacement = OutputModel.sanitize(source);
      int offset = out.length();
      out.appendText(replacement);
      if (!replacement.equals(source)) {
        spans.add(new ReplacedSpan(offset, replacement.length(), source));
      }
      return;
    }
    MarkdownRenderer.renderMarkdownFull(
        CommitLinks.processText(body), out, new ColorKey("markdown.background"),
        LinkCreator.IDENTITY, CommitLinkRenderer.INSTANCE, false);
  }

  @NotNull
  private static RenderedBlock buildBlockWithWidth(
      @NotNull OutputItem item, int tick, long nowMs, boolean expanded, int collapsedMaxChars) {
    if (DisplayModelBuilder.isSkipMarker(item)) {
      return staticBlock(item, escapeControls(headerWithSpinner(item, tick, nowMs)));
    }
    if (DisplayModelBuilder.isSkipMarkerByKey(item)) {
      return staticBlock(item, escapeControls(item.label()));
    }
    boolean resultItem = DisplayModelBuilder.isOutcome(item);
    boolean resultSuccess = resultItem && item.status() == TaskStatus.COMPLETED;
    return new RenderedBlock(
        item.id(),
        escapeControls(headerText(item, nowMs, resultSuccess)),
        escapeControls(summarize(item, collapsedMaxChars)),
        statusText(item.status(), tick),
        item.status(),
        resultItem,
        item.kind() == TranscriptEntryKind.PROMPT,
        item.isExpandable(),
        expanded,
        false,
        statusColorKey(item));
  }

  /**
   * Appends an entry's body text: conversation entries as markdown, stderr and
   * terminal output in the error color, everything else as plain lines.
   */
  private static void appendBody(@NotNull StyledTextBuilder out, @NotNull OutputItem item) {
    String body = item.text().stripTrailing();
    if (item.kind().isConversation()) {
      MarkdownRenderer.renderMarkdownFull(
          CommitLinks.processText(body), out, new ColorKey("markdown.background"),
          LinkCreator.IDENTITY, CommitLinkRenderer.INSTANCE, false);
    } else if (item.kind() == TranscriptEntryKind.STDERR
        || item.kind() == TranscriptEntryKind.TERMINAL) {
      out.appendColored(body, new ColorKey("agent.output.errorForeground"));
    } else {
      appendLines(out, body);
    }
  }

  private static void appendLines(@NotNull StyledTextBuilder out, @NotNull String text) {
    String[] lines = text.split("\n", -1);
    for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
      if (lineIndex > 0) {
        out.appendText("\n");
      }
      String line = lines[lineIndex];
      out.appendText(line.equals("Older output hidden") ? "..." : line);
    }
  }

  /**
   * A plain row showing only {@code summary}: no detail, no status text.
   */
  @NotNull
  private static RenderedBlock staticBlock(@NotNull OutputItem item, @NotNull String summary) {
    return new RenderedBlock(
        item.id(), summary, "", "", item.status(), false, false, false, false, true,
        statusColorKey(item));
  }

  /**
   * The rendered header label. Completed results show "Result" instead of the
   * item's label. The elapsed time is appended in parentheses.
   */
  @NotNull
  private static String headerText(@NotNull OutputItem item, long nowMs, boolean completedResult) {
    String label = completedResult ? "Result" : item.label();
    return withElapsed(label, item.durationMillis(), nowMs);
  }

  /** Appends the elapsed time since a known start instant, if there is one. */
  @NotNull
  private static String withElapsed(@NotNull String base, long startedEpochMillis, long nowMs) {
    if (startedEpochMillis <= 0) {
      return base;
    }
    long elapsedMs = Math.max(0, nowMs - startedEpochMillis);
    return base + " (" + formatDuration(elapsedMs) + ")";
  }

  @NotNull
  private static String headerWithElapsed(@NotNull OutputItem item, long nowMs) {
    return withElapsed(item.label(), item.durationMillis(), nowMs);
  }

  @NotNull
  private static String headerWithSpinner(@NotNull OutputItem item, int tick, long nowMs) {
    return headerWithElapsed(item, nowMs) + " " + spinnerFrame(tick);
  }

  @NotNull
  private static String statusText(@NotNull TaskStatus status, int tick) {
    return switch (status) {
      case IN_PROGRESS -> "Running " + spinnerFrame(tick);
      case COMPLETED -> "done";
      case FAILED -> "failed";
    };
  }

  @NotNull
  private static String spinnerFrame(int tick) {
    return switch (Math.floorMod(tick, 4)) {
      case 0 -> "/";
      case 1 -> "-";
      case 2 -> "\\";
      default -> "|";
    };
  }

  @NotNull
  private static String summaryText(@NotNull OutputItem item) {
    return OutputModel.sanitize(
        escapeControls(OutputModel.sanitize(
            summarize(item, Integer.MAX_VALUE))));
  }

  /**
   * A one-line detail of an item, chosen by kind and truncated to
   * {@code collapsedMaxChars}. Empty when the detail is blank or would only repeat
   * the label.
   */
  @NotNull
  private static String summarize(@NotNull OutputItem item, int collapsedMaxChars) {
    List<String> lines = splitNonBlankLines(item.text());
    String detail = switch (item.kind()) {
      case LAUNCHER -> DisplayModelBuilder.truncateLine(
          lastNotPrefixed(lines, "Repository: ", "$ "), collapsedMaxChars);
      case TOOL_USE, BASH -> DisplayModelBuilder.truncateLine(
          !item.detail().isBlank()
              ? item.detail()
              : lastNotPrefixed(lines, "$ ", "Exit code: "), collapsedMaxChars);
      case FILE_CHANGE -> DisplayModelBuilder.truncateLine(joinNames(lines), collapsedMaxChars);
      case IMAGE_VIEW -> DisplayModelBuilder.truncateLine(
          String.join(", ", lines.stream().map(AgentOutputRenderer::baseName).toList()),
          collapsedMaxChars);
      case WEB_SEARCH, MCP_TOOL, PROMPT, ASSISTANT_OUTPUT,
          REASONING, PLAN_UPDATE -> collapsedMaxChars == COLLAPSED_MAX_CHARS
          ? item.detail()
          : DisplayModelBuilder.firstLineSummary(item.text(), collapsedMaxChars);
      case LAUNCH_PARAMETERS, STDERR, TERMINAL, OTHER -> DisplayModelBuilder.truncateLine(
          firstOrEmpty(lines), collapsedMaxChars);
    };
    String cleaned = detail;
    if (cleaned.isBlank() || cleaned.equals(item.label()) || item.label().endsWith(cleaned)) {
      return "";
    }
    return cleaned;
  }

  /**
   * Comma-joins the bare file names of a file-change entry's lines.
   */
  @NotNull
  private static String joinNames(@NotNull List<String> lines) {
    StringJoiner names = new StringJoiner(", ");
    for (String line : lines) {
      names.add(shortName(line));
    }
    return names.toString();
  }

  /**
   * A detail line reduced to a short name: the first word dropped and the path
   * reduced to its bare file name.
   */
  @NotNull
  private static String shortName(@NotNull String line) {
    int space = line.indexOf(' ');
    String path = space >= 0 ? line.substring(space + 1) : line;
    return baseName(path.trim());
  }

  @NotNull
  private static String baseName(@NotNull String path) {
    int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    return slash >= 0 ? path.substring(slash + 1) : path;
  }

  @NotNull
  private static String formatDuration(long elapsedMs) {
    long elapsedSeconds = elapsedMs / 1000;
    if (elapsedSeconds < 60) {
      return elapsedSeconds + "s";
    }
    long elapsedMinutes = elapsedSeconds / 60;
    long remainingSeconds = elapsedSeconds % 60;
    if (elapsedMinutes < 60) {
      return remainingSeconds == 0
          ? elapsedMinutes + "m"
          : elapsedMinutes + "m " + remainingSeconds + "s";
    }
    long elapsedHours = elapsedMinutes / 60;
    long remainingMinutes = elapsedMinutes % 60;
    if (elapsedHours < 24) {
      return remainingMinutes == 0
          ? elapsedHours + "h"
          : elapsedHours + "h " + remainingMinutes + "m";
    }
    long elapsedDays = elapsedHours / 24;
    long remainingHours = elapsedHours % 24;
    return remainingHours == 0
        ? elapsedDays + "d"
        : elapsedDays + "d " + remainingHours + "h";
  }

  private static void paintBlock(
      @NotNull RenderedBlock block,
      int line,
      @NotNull StyledText styledText,
      @Nullable Font transcriptFont,
      @Nullable String highlightKey,
      @NotNull Event event,
      @NotNull Rectangle clientArea) {
    int offset = styledText.getOffsetAtLine(line);
    Point point = styledText.getLocationAtOffset(offset);
    int lineY = styledText.getLinePixel(line);
    Rectangle rowArea = new Rectangle(
        clientArea.x,
        lineY,
        clientArea.width,
        styledText.getLineHeight(offset));
    drawBlock(block, styledText, rowArea, point.x, transcriptFont,
        Objects.equals(highlightKey, block.id()), false, event.gc);
  }

  /**
   * Paints a block row over the full width of {@code area}: strip, selection tint
   * and state gutter, then the header, status label and detail. When
   * {@code interactive} is false a chevron precedes the header; when it is true the
   * texts are fitted to the width and the status label is right-aligned.
   */
  private static void drawBlock(
      @NotNull RenderedBlock block,
      @NotNull Control control,
      @NotNull Rectangle area,
      int textRegionStartX,
      @Nullable Font transcriptFont,
      boolean selected,
      boolean interactive,
      @NotNull GC gc) {
    Display display = control.getDisplay();
    int zoom = ScaleUtil.getScaleUnit(control);
    boolean highlighted = isHighlighted(block) || selected;
    boolean resultItem = !highlighted && block.result();
    Color stripColor = ThemeColors.getColor(backgroundKey(block), display);
    Color foreground = ThemeColors.getColor(foregroundKey(block), display);
    Color gutterColor = blockBackground(display, block);
    int textX = textRegionStartX + 6 * zoom;

    if (block.plain()) {
      // Plain row: only the header text; skip markers also get the state gutter.
      gc.setBackground(stripColor);
      gc.fillRectangle(area);
      fillTint(gc, area, area.y, area.height, display, selected);
      if (DisplayModelBuilder.isSkipKey(block.id())) {
        gc.setBackground(gutterColor);
        gc.fillRectangle(area.x, area.y, gutterWidth(zoom), area.height);
      }
      gc.setForeground(foreground);
      if (interactive) {
        drawFittedText(gc, block.header(), textX, area.y, area.height, area.width - 2 * (6 * zoom));
      } else {
        drawText(gc, block.header(), bodyStartX(textRegionStartX, area.height, zoom), area.y, area.height);
      }
      return;
    }
    // Block row: state tint behind the content, state gutter at the far left.
    gc.setBackground(stripColor);
    gc.fillRectangle(area);
    fillTint(gc, area, area.y, area.height, display, selected);
    gc.setBackground(gutterColor);
    gc.fillRectangle(area.x, area.y, gutterWidth(zoom), area.height);

    int bodyX = textX;
    if (!interactive) {
      int chevronEndX = drawChevron(
          gc, highlighted ? foreground : gutterColor, bodyX, area.y, area.height, block.expanded(), zoom);
      bodyX = chevronEndX + 6 * zoom;
    }

    String labelText = "  [" + block.statusText() + "]";
    int labelX = 0;
    if (interactive) {
      labelX = area.x + area.width - 6 * zoom - gc.stringExtent(labelText).x;
    }
    Font saved = gc.getFont();
    if (transcriptFont != null) {
      gc.setFont(transcriptFont);
    }
    gc.setForeground(resultItem ? gutterColor : foreground);
    int headEnd;
    if (interactive) {
      headEnd = drawFittedText(gc, block.header(), bodyX, area.y, area.height, labelX - bodyX);
    } else {
      headEnd = drawText(gc, block.header(), bodyX, area.y, area.height);
    }
    gc.setFont(saved);
    int labelEnd;
    gc.setForeground(highlighted ? foreground : gutterColor);
    if (interactive) {
      labelEnd = headEnd;
    } else {
      labelEnd = drawText(gc, labelText, headEnd, area.y, area.height);
    }

    // In the interactive layout the status label sits right-aligned.
    if (interactive) {
      drawText(gc, labelText, Math.max(textRegionStartX + 6 * zoom, labelX), area.y, area.height);
    }
    if (!block.detail().isBlank()) {
      gc.setForeground(foreground);
      if (interactive) {
        drawFittedText(gc, "  " + block.detail(), labelEnd, area.y, area.height, labelX - labelEnd);
      } else {
        drawText(gc, "  " + block.detail(), labelEnd, area.y, area.height);
      }
    }
  }

  /**
   * Draws text at {@code x}, vertically centered in a {@code height}-tall row,
   * elided and clipped to {@code maxWidth} pixels.
   */
  private static int drawFittedText(
      @NotNull GC gc, @NotNull String text, int x, int rowY, int height, int maxWidth) {
    if (maxWidth <= 0) {
      return x;
    }
    Rectangle saved = gc.getClipping();
    try {
      gc.setClipping(saved.intersection(new Rectangle(x, rowY, maxWidth, height)));
      return drawText(gc, TextEllipsis.INSTANCE.fit(text, maxWidth, gc), x, rowY, height);
    } finally {
      gc.setClipping(saved);
    }
  }

  /** Share of the list selection color mixed into the current background. */
  private static final double TINT_STRENGTH = 0.15;

  /**
   * For selected rows, fills the row band with the current background mixed with
   * the list selection color. Must run after the row background is set.
   */
  private static void fillTint(
      @NotNull GC gc, @NotNull Rectangle area, int rowY, int height, @NotNull Display display, boolean selected) {
    if (!selected) return;
    Color base = gc.getBackground();
    Color tinted = ColorUtil.blend(base, display.getSystemColor(SWT.COLOR_LIST_SELECTION), TINT_STRENGTH);
    try {
      gc.setBackground(tinted);
      gc.fillRectangle(area.x, rowY, area.width, height);
    } finally {
      tinted.dispose();
      gc.setBackground(base);
    }
  }

  /** Colored-gutter width for the given scale factor. */
  private static int gutterWidth(int zoom) {
    return Math.max(zoom, 3 * zoom);
  }

  /**
   * Start x of a row's body past where the chevron would be (padding, chevron
   * size, gap), so rows with and without a chevron align.
   */
  private static int bodyStartX(int textRegionStartX, int rowHeight, int zoom) {
    return textRegionStartX + 6 * zoom + Math.max(6 * zoom, rowHeight / 2) + 6 * zoom;
  }

  @NotNull
  private static Color blockBackground(@NotNull Display display, @NotNull RenderedBlock block) {
    return ThemeColors.getColor(block.colorKey(), display);
  }

  private static boolean isHighlighted(@NotNull RenderedBlock block) {
    return block.prompt() || block.result() && block.status() != TaskStatus.IN_PROGRESS;
  }

  @NotNull
  private static String backgroundKey(@NotNull RenderedBlock block) {
    if (block.result() && block.status() == TaskStatus.COMPLETED) {
      return "agent.output.result.background";
    }
    if (block.result() && block.status() == TaskStatus.FAILED) {
      return "agent.output.failure.background";
    }
    return block.prompt() ? "agent.output.prompt.background" : "agent.output.header.background";
  }

  @NotNull
  private static String foregroundKey(@NotNull RenderedBlock block) {
    if (block.result() && block.status() == TaskStatus.COMPLETED) {
      return "agent.output.result.foreground";
    }
    if (block.result() && block.status() == TaskStatus.FAILED) {
      return "agent.output.failure.foreground";
    }
    return block.prompt() ? "agent.output.prompt.foreground" : "agent.output.header.foreground";
  }

  @NotNull
  private static String statusColorKey(@NotNull OutputItem item) {
    if (DisplayModelBuilder.isSkipMarkerByKey(item)) {
      return "agent.output.skippedRuns.bar";
    }
    if (item.kind() == TranscriptEntryKind.PROMPT) {
      return "agent.output.prompt.background";
    }
    if (DisplayModelBuilder.isOutcome(item) && item.status() == TaskStatus.FAILED) {
      return "agent.output.failure.background";
    }
    return switch (item.status()) {
      case IN_PROGRESS -> "agent.output.status.running";
      case COMPLETED -> item.kind() != TranscriptEntryKind.ASSISTANT_OUTPUT
          && !DisplayModelBuilder.isOutcome(item)
          ? "agent.output.header.foreground" : "agent.output.status.completed";
      case FAILED -> "agent.output.status.failed";
    };
  }

  private static int drawChevron(
      @NotNull GC gc, @NotNull Color color, int x, int y, int height, boolean expanded, int zoom) {
    int size = Math.max(6 * zoom, height / 2);
    int centerX = x;
    int centerY = y + height / 2;
    gc.setBackground(color);
    if (expanded) {
      int[] points = {
          centerX, centerY - size / 4,
          centerX + size, centerY - size / 4,
          centerX + size / 2, centerY + size / 3
      };
      gc.fillPolygon(points);
    } else {
      int[] points = {
          centerX, centerY - size / 2,
          centerX, centerY + size / 2,
          centerX + size / 2, centerY
      };
      gc.fillPolygon(points);
    }
    return x + size;
  }

  private static int drawText(@NotNull GC gc, @NotNull String text, int x, int y, int height) {
    if (text.isEmpty()) {
      return x;
    }
    Point textExtent = gc.stringExtent(text);
    int textY = y + Math.max(0, (height - textExtent.y) / 2);
    gc.drawText(text, x, textY, true);
    return x + textExtent.x;
  }

  /**
   * The non-blank lines of {@code text}, with CR/LF and CR folded to LF.
   */
  @NotNull
  private static List<String> splitNonBlankLines(@NotNull String text) {
    List<String> lines = new ArrayList<>();
    for (String line : text.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
      if (!line.isBlank()) {
        lines.add(line);
      }
    }
    return lines;
  }

  @NotNull
  private static String firstOrEmpty(@NotNull List<String> lines) {
    return lines.isEmpty() ? "" : lines.getFirst();
  }

  /**
   * The last line not starting with any of {@code prefixes}, falling back to the
   * last line when every line is a prefixed one.
   */
  @NotNull
  private static String lastNotPrefixed(@NotNull List<String> lines, @NotNull String... prefixes) {
    for (int i = lines.size() - 1; i >= 0; i--) {
      String line = lines.get(i);
      boolean match = false;
      for (String prefix : prefixes) {
        if (line.startsWith(prefix)) {
          match = true;
          break;
        }
      }
      if (!match) {
        return line;
      }
    }
    return lines.isEmpty() ? "" : lines.getLast();
  }

  @NotNull
  private static String escapeControls(@NotNull String text) {
    StringBuilder out = null;
    for (int i = 0; i < text.length(); i++) {
      String escaped = escapeChar(text.charAt(i));
      if (escaped == null) {
        if (out != null) {
          out.append(text.charAt(i));
        }
        continue;
      }
      if (out == null) {
        out = new StringBuilder(text.length() + 8).append(text, 0, i);
      }
      out.append(escaped);
    }
    return out != null ? out.toString() : text;
  }

  @Nullable
  private static String escapeChar(char ch) {
    return switch (ch) {
      case '\r' -> "\\r";
      case '\n' -> "\\n";
      case '\t' -> "\\t";
      default -> isControlChar(ch) ? String.format(Locale.ROOT, "\\u%04x", (int) ch) : null;
    };
  }

  private static boolean isControlChar(char ch) {
    int type = Character.getType(ch);
    return Character.isISOControl(ch)
        || type == Character.LINE_SEPARATOR
        || type == Character.PARAGRAPH_SEPARATOR;
  }
}
