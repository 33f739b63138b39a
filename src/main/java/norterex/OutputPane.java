/*
 * Shows agent output in a read-only, wrapping StyledText. The content is either a hint, painted
 * over empty text, or a transcript that AgentOutputRenderer turns into a LineModel of text, styles
 * and per-line blocks. showText and showSource pick the model, applyModel swaps it in, and
 * refreshText renders it. refreshText keeps the reader's scroll position unless the view was at
 * the bottom or the model is new. While a ready transcript with activities is shown, the
 * auto-refresh timer re-renders it and redraws only lines whose blocks changed. lineModel is
 * shared with the paint, copy, menu and accessibility code, which read it by line index or text
 * offset.
 */
package norterex;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class OutputPane {

  @NotNull
  final StyledText textWidget;
  @NotNull
  private final AutoRefresh autoRefresh;
  @Nullable
  private Transcript currentSource;
  @Nullable
  private String currentSourceKey;
  @Nullable
  OutputModel currentModel;
  @Nullable
  private String hoverText;
  @NotNull
  LineModel lineModel = LineModel.empty();

  OutputPane(
    final @NotNull Composite _content,
    final @NotNull Consumer<Transcript> _revealActivity,
    final @NotNull Consumer<String> _suggestSourceId) {
    final SectionFrame _output = SectionFrame.wrap(_content);
    Composite _outputComposite = WidgetSetup.createComposite(_output.getBody());
    textWidget = WidgetSetup.styledText(_outputComposite, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);

    // Hidden until updateScrollBar finds the content taller than the client area.
    textWidget.getVerticalBar().setVisible(false);
    WidgetUtil.setPreferredSize(textWidget, new Point(0, 0));
    textWidget.setFont(Cleanup.getTheme().getOutputFont());
    textWidget.setCaret(null);
    AgentOutputRenderer.attachClickHandler(textWidget, () -> {
      // A click reports an id only while a transcript is shown, not plain hint text.
      if (currentSource != null) {
        _suggestSourceId.accept(currentSource.id());
      }
    });

    final int charUnit = ColorKeys.getAverageCharWidth(_outputComposite);
    textWidget.setMargins(6 * charUnit, 4 * charUnit, 6 * charUnit, 4 * charUnit);

    textWidget.addListener(SWT.Resize, _e -> updateScrollBar());

    textWidget.addListener(SWT.Paint, _event -> {
      // A model without activities paints its key as a light hint instead of rendered lines.
      if (currentModel != null && currentModel.getSource().getActivities().isEmpty()) {
        _event.gc.setForeground(ControlThemes.getThemeColorOrDefault("table.auxiliary.foregroundLight", _event.display));
        ColorKeys.drawText(TextResolver.resolve(currentModel.getKey(), TextKind.hint, textWidget), textWidget.getClientArea(), _event.gc);
      } else {
        AgentOutputRenderer.paint(lineModel, textWidget, _event);
      }
    });

    // Records the markdown under the pointer when the menu is requested, so the menu's
    // copy-markdown entry can use it.
    textWidget.addListener(SWT.MenuDetect, _e -> hoverText = MarkdownSelectionSupport.findMarkdownAt(_e, textWidget, currentModel != null ? currentModel.getSource() : null, lineModel));

    final CommitLinkHandler _linkHandler = new CommitLinkHandler(_revealActivity, (Consumer<ActionSink>) _builder -> MarkdownSelectionSupport.addCopyMarkdown(_builder, hoverText));
    final LinkClickHandler _agentOutputKeys = new OutputKeyHandler(this, textWidget, _linkHandler, _linkHandler);

    _agentOutputKeys.install(textWidget);

    // Ctrl+C copies the plain text of the selection
    textWidget.addVerifyKeyListener(_e -> {
      // Only the primary modifier, with no other modifiers, counts; doit=false stops the widget's
      // own copy.
      if ((_e.stateMask & SWT.MODIFIER_MASK) == SWT.MOD1 && Character.toUpperCase((char) (_e.keyCode & 0x100FFFF)) == 'C') {
        copySelection();
        _e.doit = false;
      }
    });
    AccessibilityNames.setName("Agent output", textWidget);
    textWidget.getAccessible().addAccessibleControlListener(new AccessibleOutputValue(this));
    // Stopped again when the output composite is disposed.
    autoRefresh = new AutoRefreshTimer(this, 1000, true, _outputComposite);

    _outputComposite.addListener(SWT.Dispose, _e -> autoRefresh.stop());
    textWidget.addListener(SWT.Dispose, _e -> _agentOutputKeys.uninstall());
    GridBuilder _gb = GridBuilder.create(_outputComposite);
    _gb.noMargins();
    _gb.add(textWidget, _gb.addFillColumn(), _gb.addFillRow());
    SectionBuilder _sb = SectionBuilder.create(_content);
    _sb.setContent(_output.getContent());
  }

  void showText(@NotNull String _text) {
    setSelectable(false);

    // Re-applies only when leaving a transcript or when the text differs from the shown key.
    // Passing true replaces the text wholesale and scrolls to the bottom.
    if (currentSource != null || currentModel == null || !currentModel.getKey().equals(_text)) {
      currentSource = null;
      currentSourceKey = null;
      applyModel(OutputModel.of(_text), true);
    }
  }

  void showSource(
    @NotNull Transcript _source,
    @NotNull AgentSessionOperations _ops,
    @Nullable String _sourceKey) {
    setSelectable(true);

    // The same object with the same key does nothing. _sourceChanged is false when a new object
    // has the same id, so its text is diffed in place and the scroll position is kept.
    if (currentSource != _source || !Objects.equals(currentSourceKey, _sourceKey)) {
      boolean _sourceChanged = currentSource == null || !currentSource.id().equals(_source.id());
      currentSource = _source;
      currentSourceKey = _sourceKey;
      applyModel(OutputModel.of(new TranscriptInput(_source, _ops, _sourceKey)), _sourceChanged);
    }
  }

  private void applyModel(
    @NotNull OutputModel _model,
    final boolean _preserveScroll) {
    // The first model is always treated as new.
    final boolean _preserve = _preserveScroll || currentModel == null;
    // A change of model kind forces a full text replacement instead of a diff.
    final boolean _kindChange = _preserve || currentModel.getKind() != _model.getKind();
    currentModel = _model;
    refreshText(_preserve, _kindChange);
    updateRefreshState();
  }

  private void setSelectable(final boolean _selectable) {
    // Returns early when nothing changes, so the skin class is not reapplied on every call.
    if (textWidget.getEnabled() == _selectable) {
      return;
    }
    textWidget.setEnabled(_selectable);
    // The null background lets the newly applied skin class decide the color.
    textWidget.setBackground(null);
    ControlThemes.applySkinClass(_selectable ? "no-selection" : "inherit", textWidget);
  }

  private void refreshText(
    final boolean _preserveExisting,
    final boolean _modelChanged) {
    if (currentModel == null) {
      return;
    }

    // Hint-only model: the text is cleared and the paint listener draws the hint.
    if (currentModel.getSource().getActivities().isEmpty()) {
      lineModel = LineModel.empty();
      applyContent(lineModel.getStyledText(), true);
      updateScrollBar();
      textWidget.redraw();
      return;
    }

    final long _now = System.currentTimeMillis();
    final LineModel _newModel = AgentOutputRenderer.render(currentModel.getSource(), _now);
    final boolean _changed = _modelChanged || !lineModel.getFingerprint().equals(_newModel.getFingerprint()) || !lineModel.getBlocks().equals(_newModel.getBlocks());
    // Even when nothing changed, the fresh model is kept so later comparisons and copies use it.
    if (!_changed) {
      lineModel = _newModel;
      return;
    }

    // Captured before the text changes so a reader who has scrolled up keeps their place.
    final int topPixel = textWidget.getTopPixel();
    // Follows the bottom for a new model or when the view was already at the bottom.
    final boolean _shouldScroll = _preserveExisting || AgentOutputRenderer.isAtBottom(textWidget);
    lineModel = _newModel;
    // Redraw stays off while text and styles change, and finally turns it back on even if applying
    // fails.
    textWidget.setRedraw(false);

    try {
      applyContent(lineModel.getStyledText(), _modelChanged);
      updateScrollBar();

      if (_shouldScroll) {
        AgentOutputRenderer.scrollToBottom(textWidget);
      } else {
        textWidget.setTopPixel(topPixel);
      }
    } finally {
      textWidget.setRedraw(true);
    }
  }

  private void applyContent(
    final @NotNull StyledTextBuilder _styledText,
    final boolean _replace) {
    if (_replace) {
      textWidget.setText(_styledText.getText());
    } else {
      // Diffing replaces only the changed range instead of resetting the whole text.
      TextChange _change = AgentOutputRenderer.diffText(textWidget.getText(), _styledText.getText());
      if (_change.isChanged()) {
        textWidget.replaceTextRange(_change.getStart(), _change.getEnd(), _change.getReplacement());
      }
    }
    // Styles are applied after the text so their ranges match the new content.
    _styledText.applyStyleRanges(textWidget);
    _styledText.applyWithReset(textWidget);
  }

  private void updateScrollBar() {
    // Example: top pixel 100, pixel of the line after the last 250 and bottom margin 10 give 360,
    // which is more than a 300-high client area, so the bar shows.
    final boolean _scrollable = textWidget.getTopPixel()
      + textWidget.getLinePixel(textWidget.getLineCount())
      + textWidget.getBottomMargin()
      > textWidget.getClientArea().height;
    final ScrollBar _scrollBar = textWidget.getVerticalBar();
    if (_scrollBar.getVisible() != _scrollable) {
      _scrollBar.setVisible(_scrollable);
    }
  }

  final void redrawChangedLines() {
    // Nothing is refreshed for a missing or unready model, or for one without activities.
    if (currentModel == null || !currentModel.isReady() || currentModel.getSource().getActivities().isEmpty()) {
      return;
    }

    final LineModel _oldModel = lineModel;
    lineModel = AgentOutputRenderer.render(currentModel.getSource(), System.currentTimeMillis());

    // Each block that differs from the old block at the same line index gets its line's pixel band
    // redrawn; the text itself is not touched here.
    for (Map.Entry<Integer, RenderedBlock> _entry : lineModel.getBlocks().entrySet()) {
      if (!_entry.getValue().equals(_oldModel.getBlocks().get(_entry.getKey()))) {
        final int _y = textWidget.getLinePixel(_entry.getKey());
        // Line height is the next line's pixel minus this line's pixel.
        final int _lineHeight = textWidget.getLinePixel(_entry.getKey() + 1) - _y;
        textWidget.redraw(0, _y, textWidget.getClientArea().width, _lineHeight, false);
      }
    }
  }

  final void copySelection() {
    final Point _range = textWidget.getSelection();
    // An empty selection copies nothing.
    if (_range.x == _range.y) {
      return;
    }

    // Copies from the line model by the selection's offsets, not from the widget's text.
    Cleanup.copyToClipboard(lineModel.textBetween(_range.x, _range.y));
  }

  private void updateRefreshState() {
    // The timer runs only while a ready transcript with activities is shown.
    if (currentModel != null && currentModel.isReady() && !currentModel.getSource().getActivities().isEmpty()) {
      autoRefresh.start();
    } else {
      autoRefresh.stop();
    }
  }
}
