/*
 * Lets a change block of one side be shown in that side's own editor, next to the opposite pane,
 * and keeps the two scroll positions in step. Hover, keyboard and click entry points ask
 * PopupVisibility whether to show, pin or clear. showSelection does a quick layout switch at once
 * and runs the text loading and viewport setup later, guarded by a generation counter.
 * clearSelection undoes the switch. suppressUpdates stops the scroll-alignment callbacks while the
 * controller changes the layout itself. Display-wide mouse filters clear the selection once the
 * pointer leaves both panes, and every public entry point expects the UI thread.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a selected change block of one side in an editor next to the opposite pane and keeps
 * the viewports of both aligned.
 */
final class DiffViewController {
  private final SplitDiffPane settings;
  private final Composite container;
  private final SidePane leftPane;
  private final LayoutHost layoutHost;
  private final Control defaultControl;
  private final SidePane rightPane;
  private final SideView leftSide;
  private final Control leftHost;
  private final SideView rightSide;
  /**
   * Decides, from hover, keyboard, pin and leave events, whether the current selection is shown,
   * pinned or cleared.
   */
  private final PopupVisibility state = new PopupVisibility();

  /**
   * Identity of the model is the key for the caches below, so replacing it drops them.
   */
  @Nullable private ChangeRef diffModel;
  @Nullable private DiffCache leftCache;
  @Nullable private DiffCache rightCache;

  @Nullable private ChangeBlock currentSelection;
  /**
   * Built only in the deferred part of showSelection, so it stays null for a short time after a
   * block has been selected.
   */
  @Nullable LineSegments segmentLayout;
  /**
   * Viewport of the destination pane, despite its name; it is the target of scrollToLeft and
   * onFocusChanged.
   */
  @Nullable private EditorViewport leftAnchor;
  /**
   * Viewport of the selected block's own editor; scrollToSideAnchor aligns to it while the
   * selection is pinned.
   */
  @Nullable private EditorViewport rightAnchor;
  @Nullable private VirtualBlockManager animator;

  @Nullable private Listener filterListener;
  @Nullable private Runnable onCompleted;

  /**
   * True while the controller relayouts widgets itself, so resize and scroll callbacks do not
   * realign half-built viewports.
   */
  private boolean suppressUpdates;
  /**
   * Incremented on every show and clear; a deferred show that sees a different value has been
   * superseded and does nothing.
   */
  private long generation;

  DiffViewController(@NotNull ColorScheme2 colorScheme,
                     @NotNull Settings2 settings,
                     @NotNull LazyRef lazyRef,
                     @NotNull SplitDiffPane splitPane,
                     @NotNull Composite container,
                     @NotNull SidePane leftPane,
                     @NotNull LayoutHost layoutHost,
                     @NotNull Control defaultControl,
                     @NotNull SidePane rightPane) {
    this.settings = splitPane;
    this.container = container;
    this.leftPane = leftPane;
    this.layoutHost = layoutHost;
    this.defaultControl = defaultControl;
    this.rightPane = rightPane;

    leftSide = createSide(Side2.LEFT, colorScheme, settings, lazyRef, leftPane.getLayout());
    leftHost = WidgetSetup.createComposite(layoutHost);
    rightSide = createSide(Side2.RIGHT, colorScheme, settings, lazyRef, rightPane.getLayout());

    // Starts with the normal panes visible and no selection.
    resetLayout();
    // Redraws of either editor realign the viewports, but scrollToSideAnchor acts only for the
    // pinned selection's side.
    leftSide.getEditor().scheduleRedraw(() -> scrollToSideAnchor(Side2.LEFT));
    rightSide.getEditor().scheduleRedraw(() -> scrollToSideAnchor(Side2.RIGHT));
    // The filters are registered on the display, so they would outlive the container unless
    // removed here.
    container.addListener(SWT.Dispose, e -> removeFilters(e.display));
  }

  /**
   * Registers the given actions with both editors and hooks the callback to their text widgets.
   */
  void bind(@NotNull Action2 onDrainVim, @NotNull Action2 onWaitVim, @NotNull Runnable onCompleted) {
    Cleanup.assertEdt();
    this.onCompleted = onCompleted;
    for (SideView view : Arrays.asList(leftSide, rightSide)) {
      ComparisonEditor editor = view.getEditor();
      editor.applyTheme(onDrainVim);
      editor.applyTheme(onWaitVim);
      editor.getTextWidget().addListener(SWT.FocusIn, e -> onCompleted.run());
      // On a caret move the callback runs only when this editor has focus, after a
      // keyboard-driven selection has been dismissed.
      editor.getTextWidget().addListener(ST.CaretMoved, e -> {
        if (editor.isFocused()) {
          cancelIfPending();
          onCompleted.run();
        }
      });
    }
  }

  /** Returns whether the selection is pinned. */
  boolean isActive() {
    return state.isPinned();
  }

  /** Marks the editor of the selected block as selected or not and redraws the opposite pane. */
  private void setSideSelected(boolean selected) {
    ChangeBlock selection = Check.require(currentSelection);
    getSide(selection.getSide()).getEditor().setHasSelection(selected);
    getPane(selection.getOppositeSide()).getView().getTextWidget().redraw();
  }

  /** Filters out selection updates based on the current editor line position, if any. */
  @Nullable
  ChangeBlock filterSelection(@Nullable ChangeBlock pending) {
    ChangeBlock selection = currentSelection;
    if (selection == null) {
      return pending;
    }

    ComparisonEditor editor = getSide(selection.getSide()).getEditor();
    if (!editor.isFocused()) {
      return pending;
    }

    // The pending update is dropped (null) when the caret line of the focused editor lies outside
    // the changed segment or outside the document, so the current selection is kept only while the
    // caret is inside it.
    LineSegments layout = segmentLayout;
    if (layout == null) {
      return pending;
    }
    Segment segment = layout.getSegmentAt(selection.getSide(), editor.getRawLine());
    return segment != null && segment.isChange() ? selection : null;
  }

  /** Shows the given block if the state allows showing on hover and it is not shown yet. */
  void trySelect(@NotNull ChangeBlock block) {
    Cleanup.assertEdt();

    // Re-hovering the block already shown does not rebuild it.
    if (state.showOnHover() && !block.equals(currentSelection)) {
      showSelection(block);
    }
  }

  /** Shows the given block or clears the selection, depending on the state. */
  void selectOrClear(@Nullable ChangeBlock chosen) {
    Cleanup.assertEdt();
    // A null block is accepted only while pinned, where it acts as a request to clear.
    Check.require(chosen != null || state.isPinned());
    // A null block never counts as the same item, so it always falls through to clearing unless
    // the state says otherwise.
    boolean sameItem = chosen != null && chosen.equals(currentSelection);

    if (state.showKeyboard(sameItem)) {
      if (!sameItem) {
        showSelection(Check.require(chosen));
      }
    }
    else {
      clearSelection();
    }
  }

  /** Shows and selects the given block, or clears the selection, depending on the state. */
  void forceSelect(@Nullable ChangeBlock chosen) {
    Cleanup.assertEdt();
    Check.require(chosen != null || state.isPinned());
    // Here null counts as the same item, so forcing with null while pinned toggles the pinned
    // selection.
    boolean sameItem = chosen == null || chosen.equals(currentSelection);

    if (state.togglePinned(sameItem)) {
      if (!sameItem) {
        showSelection(Check.require(chosen));
      }
      // Runs after showSelection because setSideSelected requires currentSelection to be set.
      setSideSelected(true);
    }
    else {
      clearSelection();
    }
  }

  /** Clears the selection if the state requires it for the given block. */
  void clearIfCurrent(@Nullable ChangeBlock check) {
    // Objects.equals lets a null check match an empty selection.
    if (state.hideUnlessForced(Objects.equals(currentSelection, check))) {
      clearSelection();
    }
  }

  /** Clears the pending visibility state if applicable. */
  void cancelIfPending() {
    if (state.dismissKeyboard()) {
      clearSelection();
    }
  }

  /** Updates the selection state for the given block. */
  void commitSelection(@NotNull ChangeBlock block) {
    onSelectionComplete(block);
  }

  /** Returns whether this block is currently selected. */
  boolean isSelected(@NotNull ChangeBlock block) {
    return state.isPinned() && block.equals(currentSelection);
  }

  /**
   * Clears the current selection and restores the default layout.
   */
  void clearSelection() {
    Cleanup.assertEdt();
    ChangeBlock block = currentSelection;
    // With nothing shown there is no layout to restore, but stale filters and state are still
    // reset.
    if (block == null) {
      removeFilters(container.getDisplay());
      state.reset();
      return;
    }

    removeFilters(container.getDisplay());
    state.reset();
    // Any deferred show that is still queued becomes void.
    generation++;
    currentSelection = null;
    segmentLayout = null;
    leftAnchor = null;
    rightAnchor = null;
    animator = null;
    // Uses the block saved above, because currentSelection has already been nulled.
    getSide(block.getSide()).getEditor().setHasSelection(false);
    getPane(block.getOppositeSide()).getView().getTextWidget().redraw();

    // Redraw is paused so the body, banner and pane switches appear as one change; finally
    // restores it even if layout throws.
    suppressUpdates = true;
    container.setRedraw(false);
    try {
      getSide(block.getSide()).getBody().setVisible(true);
      getSide(block.getSide()).getBanner().setText(null);
      resetLayout();
      container.layout(true, true);
    }
    finally {
      container.setRedraw(true);
      suppressUpdates = false;
    }
    container.redraw();
  }

  /** Sets a new diff model, clearing the selection and the cached text sources. */
  void setDiffModel(@Nullable ChangeRef model) {
    Cleanup.assertEdt();
    // Identity comparison: setting the same model again keeps the selection and the caches.
    if (model == diffModel) {
      return;
    }

    // Runs before the new model is stored, while the old selection still refers to the old model.
    clearSelection();
    diffModel = model;
    leftCache = null;
    rightCache = null;
    leftSide.getEditor().updateCaretVisibility();
    rightSide.getEditor().updateCaretVisibility();
  }

  /** Applies the given metrics to both editors. */
  void applyOptions(@NotNull ViewportMetrics metrics) {
    leftSide.getEditor().applyMetrics(metrics);
    rightSide.getEditor().applyMetrics(metrics);
    // Metrics change line heights, so the segment positions are rebuilt and the view returns to
    // where it was.
    resetAnimator();
  }

  /** Changes the font of both editors. */
  void setFont(@Nullable Font font) {
    leftSide.getEditor().setFont(font);
    rightSide.getEditor().setFont(font);
    // A null font leaves the alignment as it is.
    if (font != null) {
      resetAnimator();
    }
  }

  /** Toggles word wrap mode on both editors. */
  void setReadOnly(boolean isReadOnly) {
    leftSide.getEditor().setWordWrap(isReadOnly);
    rightSide.getEditor().setWordWrap(isReadOnly);
    resetAnimator();
  }

  /** Sets the tab width of both editors. */
  void setLeadingMargin(int tabWidth) {
    leftSide.getEditor().setTabWidth(tabWidth);
    rightSide.getEditor().setTabWidth(tabWidth);
  }

  /** Sets the vertical offset of both editors. */
  void setTrailingMargin(int verticalOffset) {
    leftSide.getEditor().setVerticalOffset(verticalOffset);
    rightSide.getEditor().setVerticalOffset(verticalOffset);
  }

  /** Adds both text widgets to the given collection. */
  void collectControls(@NotNull Collection<Control> controls) {
    controls.add(leftSide.getEditor().getTextWidget());
    controls.add(rightSide.getEditor().getTextWidget());
  }

  /** Registers the text widgets and highlight providers of both editors with the given change set. */
  void saveLayout(@NotNull ChangeSet changeSet) {
    changeSet.setControl(leftSide.getEditor().getTextWidget());
    changeSet.setControl(rightSide.getEditor().getTextWidget());
    changeSet.attach(leftSide.getEditor().getMoveComparison(), 100, "changesViewParentMoveComparisonLeft");
    changeSet.attach(rightSide.getEditor().getMoveComparison(), 100, "changesViewParentMoveComparisonRight");
  }

  /**
   * Realigns the viewports if the given side is the opposite side of the current selection.
   */
  void onFocusChanged(@NotNull Side2 side) {
    // Only focus on the pane opposite the selected block triggers realignment.
    if (suppressUpdates || currentSelection == null || currentSelection.getOppositeSide() != side) {
      return;
    }

    scrollToLeft();
  }

  /** Aligns the viewports to the anchor of the opposite pane. */
  void scrollToLeft() {
    if (suppressUpdates || currentSelection == null || animator == null || leftAnchor == null) {
      return;
    }

    animator.alignToEditor(leftAnchor);
  }

  /** The changes view's names (ChangesViewBase) for the members above. */
  void setContents(@Nullable ChangeRef model) {
    setDiffModel(model);
  }

  void hide() {
    clearSelection();
  }

  boolean isPinned() {
    return isActive();
  }

  @Nullable
  ChangeBlock resolve(@Nullable ChangeBlock pending) {
    return filterSelection(pending);
  }

  /** The block at the caret is shown on hover terms; with none, an unpinned selection goes. */
  void showBlock(@Nullable ChangeBlock block) {
    if (block != null) {
      trySelect(block);
    }
    else {
      clearIfCurrent(currentSelection);
    }
  }

  void setActions(@NotNull Action2 oppositeMove, @NotNull Action2 pinMove, @NotNull Runnable onCompleted) {
    bind(oppositeMove, pinMove, onCompleted);
  }

  void update() {
    refreshIfReady();
  }

  void setWrap(boolean wrap) {
    setReadOnly(wrap);
  }

  /** The view's font; null (the view releasing its fonts, as on dispose) leaves the editors' fonts as they are. */
  void setViewFont(@Nullable Font font) {
    if (font != null) {
      setFont(font);
    }
  }

  void setNavigationSettings(@NotNull ViewportMetrics metrics) {
    applyOptions(metrics);
  }

  /** Handles text update events: resets the viewports if applicable. */
  void refreshIfReady() {
    if (!suppressUpdates) {
      resetAnimator();
    }
  }

  /** Returns the control to use for the given side. */
  @NotNull
  Control getSideControl(@NotNull Side2 side) {
    ChangeBlock block = currentSelection;
    boolean sameSide = block != null && block.getSide() == side;
    // While a block of this side is shown, its side is represented by the comparison editor's text
    // widget, not by the pane's normal view.
    return sameSide ? getSide(side).getEditor().getTextWidget() : getPane(side).getView().getControl();
  }

  /** Shows the given block next to the opposite pane. */
  private void showSelection(@NotNull ChangeBlock block) {
    ChangeRef model = Check.require(diffModel);
    Side2 destSide = block.getOppositeSide();
    Side2 sourceSide = block.getSide();
    SideView source = getSide(sourceSide);
    String sourceTitle = block.getTitle();
    // Captured before any work so the deferred part can tell whether it is still current.
    long id = ++generation;

    // Old layout objects are dropped first so callbacks that fire during the layout switch find a
    // null animator and return.
    segmentLayout = null;
    leftAnchor = null;
    rightAnchor = null;
    animator = null;
    currentSelection = block;

    suppressUpdates = true;
    container.setRedraw(false);
    try {
      // The body stays hidden until its new text is loaded; meanwhile only the banner with the
      // title is shown.
      source.getBody().setVisible(false);
      source.getBanner().setText(sourceTitle);
      updateLayoutFor(destSide);
      container.layout(true, true);
    }
    finally {
      container.setRedraw(true);
      suppressUpdates = false;
    }
    container.redraw();
    // update paints immediately, so the new layout is on screen before the deferred work starts.
    container.update();

    // The rest runs later and is skipped if the selection changed meanwhile.
    Cleanup.asyncExec(() -> {
      if (id != generation) {
        return;
      }

      SidePane dest = getPane(destSide);
      StyledText otherText = dest.getView().getTextWidget();
      suppressUpdates = true;
      container.setRedraw(false);
      try {
        TextSource sideSource = getDiffFor(model, block);
        int count = model.getText(destSide).getCount();
        // The destination document supplies one side's line count, the block's source text the
        // other.
        int leftCount = destSide.isLeft() ? count : sideSource.getCount();
        int rightCount = destSide.isRight() ? count : sideSource.getCount();

        // When the destination is left, the block's own start and end form the left range and its
        // opposite range the right range; otherwise they are swapped. Both ranges must be
        // non-empty, or LineSegments rejects them.
        int mainStart = destSide.isLeft() ? block.getStart() : block.getOppositeStart();
        int mainEnd = destSide.isLeft() ? block.getEnd() : block.getOppositeEnd();
        int matchStart = destSide.isRight() ? block.getStart() : block.getOppositeStart();
        int matchEnd = destSide.isRight() ? block.getEnd() : block.getOppositeEnd();

        segmentLayout = new LineSegments(leftCount, rightCount, mainStart, mainEnd, matchStart, matchEnd);
        DiffRange other = new DiffRange(mainStart, mainEnd, matchStart, matchEnd, ChangeKind.modified, null);
        // The text is wrapped twice: the changed range is highlighted, then the block's per-line
        // lists are attached at line numbers counted from the block's opposite start.
        sideSource = TextSource.withBlocks(TextSource.withHighlight(sideSource, other), toIndexMap(block.getOppositeStart(), block.getBlockLists()));
        source.getEditor().setLineData(sideSource, block, () -> onSelectionComplete(block));

        if (state.isPinned()) {
          source.getEditor().setHasSelection(true);
        }
        source.getBody().setVisible(true);
        container.layout(true, true);

        // Screen y of the block's start line in the opposite pane, used below to line the editor
        // up with it.
        int otherY = otherText.toDisplay(0, otherText.getLinePixel(block.getStart())).y;

        // The destination viewport has no extra offset and, when it moves, makes the split pane
        // update that side only.
        leftAnchor = new EditorViewport(this, destSide, dest.getView(), () -> 0, () -> settings.updateSideOnly(destSide));
        rightAnchor = new EditorViewport(this, sourceSide, source.getEditor(), source::getHeight, () -> {});
        // Order the viewports from left to right.
        List<EditorViewport> viewports = destSide.isLeft() ? Arrays.asList(leftAnchor, rightAnchor) : Arrays.asList(rightAnchor, leftAnchor);
        animator = new VirtualBlockManager(new ClampedScroll(), new ArrayList<>(viewports));
        // Instant rebuild: this is the first layout of the new selection, so there is nothing to
        // animate from.
        updateSegments(true);
        animator.alignToEditor(leftAnchor);

        // Clamped to the top of the source editor so its first line is never placed above the
        // widget.
        otherY = Math.max(otherY, source.getEditor().getTextWidget().toDisplay(0, 0).y);
        source.getEditor().alignLine(block.getOppositeStart(), otherY);
        source.getEditor().setHorizontalScroll(otherText.getHorizontalPixel());
      }
      finally {
        container.setRedraw(true);
        suppressUpdates = false;
      }
      container.redraw();
      container.update();
    }, container);

    // Installed at once rather than deferred, so leaving with the mouse clears even a selection
    // whose deferred part has not yet run.
    installFilters();
  }

  /** Aligns the viewports to the anchor of the selected block's editor if it is on the given side. */
  private void scrollToSideAnchor(@NotNull Side2 side) {
    // Only a pinned selection follows scrolling of its own editor; hover selections follow the
    // opposite pane.
    if (suppressUpdates || !state.isPinned() || currentSelection == null || currentSelection.getSide() != side || animator == null || rightAnchor == null) {
      return;
    }

    animator.alignToEditor(rightAnchor);
  }

  /** Updates the selection state for the given block and runs the completion callback. */
  private void onSelectionComplete(@NotNull ChangeBlock block) {
    boolean sameItem = block.equals(currentSelection);

    // togglePopup decides between showing (or keeping) and clearing; either way the completion
    // callback runs afterwards.
    if (state.togglePopup(sameItem)) {
      if (!sameItem) {
        showSelection(block);
      }
      setSideSelected(true);
    }
    else {
      clearSelection();
    }

    Runnable callback = onCompleted;
    if (callback != null) {
      callback.run();
    }
  }

  /** Returns the text source for the block's side, reusing the cached one if its key is unchanged. */
  @NotNull
  private TextSource getDiffFor(@NotNull ChangeRef files, @NotNull ChangeBlock block) {
    Side2 side = block.getSide();
    ModelRef ref = block.getModelRef();
    // The current model is keyed by the ChangeRef itself, any other model by its own object; keys
    // are compared by identity.
    Object id = ref.isCurrent() ? files : Check.require(ref.getModel());
    DiffCache cache = side.isLeft() ? leftCache : rightCache;
    if (cache != null && cache.getKey() == id) {
      return cache.getSource();
    }

    // The plain source is also set on the editor here; showSelection later replaces it with the
    // highlighted wrapper.
    TextSource source = ref.isCurrent() ? files.getText(side) : computeDiff(block);
    getSide(side).getEditor().setLineData(source);

    DiffCache addition = new DiffCache(id, source);
    if (side.isLeft()) {
      leftCache = addition;
    }
    else {
      rightCache = addition;
    }
    return source;
  }

  /** Passes the segments, each paired with itself, to the viewport manager. */
  private void updateSegments(boolean instant) {
    LineSegments segments = segmentLayout;
    VirtualBlockManager manager = animator;
    if (segments == null || manager == null) {
      return;
    }

    // Each segment is passed as a pair with itself, one entry per viewport.
    manager.rebuildAndScroll(instant, segments.getSegments().stream().map(it -> new Segment[]{it, it}).collect(Collectors.toList()).iterator());
  }

  /** Updates the segments, and then scrolls back to the previously active position. */
  private void resetAnimator() {
    VirtualBlockManager manager = animator;
    if (suppressUpdates || currentSelection == null || manager == null) {
      return;
    }

    // The active position is read before the rebuild, which would otherwise lose it.
    ChangeBatch interval = manager.getCurrentBlockPosition();
    // Not instant, so the manager may animate to the new layout.
    updateSegments(false);
    if (interval != null) {
      manager.scrollToPosition(interval);
    }
  }

  /** Shows the destination editor in the inner layout, and sets the split pane visibility. */
  private void updateLayoutFor(@NotNull Side2 destSide) {
    // The destination side keeps its normal control, while the source side shows the comparison
    // editor's container.
    leftPane.getLayout().show(destSide.isLeft() ? leftPane.getControl() : leftSide.getContainer());
    layoutHost.show(leftHost);
    rightPane.getLayout().show(destSide.isRight() ? rightPane.getControl() : rightSide.getContainer());
  }

  /** Hides the split pane, restoring the previous layout. */
  private void resetLayout() {
    leftPane.getLayout().show(leftPane.getControl());
    layoutHost.show(defaultControl);
    rightPane.getLayout().show(rightPane.getControl());
  }

  /** Adds listener which removes selection when the mouse leaves the pane. */
  private void installFilters() {
    // Installing twice would register the same listener twice, so a second call does nothing.
    if (filterListener != null) {
      return;
    }

    Display display = container.getDisplay();
    filterListener = event -> {
      ChangeBlock block = currentSelection;
      // A selection that is gone or a hidden panel always clears, whatever the state says.
      if (block == null || !settings.getContainer().isVisible()) {
        clearSelection();
        return;
      }

      Point pos = event.display.getCursorLocation();
      // The pointer counts as inside when it is over either the opposite pane or the selected
      // block's editor.
      boolean contains = getPane(block.getOppositeSide()).getView().containsPoint(pos) || getSide(block.getSide()).getEditor().containsPoint(pos);
      if (state.hideOnLeave(contains)) {
        clearSelection();
      }
    };
    display.addFilter(SWT.MouseMove, filterListener);
    display.addFilter(SWT.MouseExit, filterListener);
  }

  /** Removes listener if necessary. */
  private void removeFilters(@NotNull Display display) {
    Listener existing = filterListener;
    // The field is cleared before removal so a later installFilters call can register a new
    // listener.
    filterListener = null;
    if (existing != null) {
      display.removeFilter(SWT.MouseMove, existing);
      display.removeFilter(SWT.MouseExit, existing);
    }
  }

  /** Returns the pane for this side. */
  @NotNull
  private SidePane getPane(@NotNull Side2 side) {
    return side.isLeft() ? leftPane : rightPane;
  }

  /** Returns the editor set for this side. */
  @NotNull
  private SideView getSide(@NotNull Side2 side) {
    return side.isLeft() ? leftSide : rightSide;
  }

  /** Creates the editor, ruler and banner for one side. */
  @NotNull
  private SideView createSide(@NotNull Side2 side, @NotNull ColorScheme2 colorScheme, @NotNull Settings2 settings, @NotNull LazyRef lazyRef, @NotNull LayoutHost layoutHost) {
    ViewBuilder viewBuilder = new ViewBuilder(layoutHost, () -> {});
    InfoBanner info = viewBuilder.add(new InfoBanner());
    Composite view = WidgetSetup.createComposite(viewBuilder.getComposite());
    OverviewRuler ruler = new OverviewRuler(view);
    ComparisonEditor editor = new ComparisonEditor(side, colorScheme, settings, lazyRef, view);
    WeightedRowLayout layout = WeightedRowLayout.of(view);

    // The ruler goes on the outer edge of each side, left of the editor on the left and right of
    // it on the right, so the layout is mirrored.
    if (side.isLeft()) {
      layout.addOuter(ruler);
      layout.setWeight(1);
      layout.addInner(editor.getTextWidget());
    }
    else {
      layout.addInner(editor.getTextWidget());
      layout.setWeight(1);
      layout.addOuter(ruler);
    }

    Control top = viewBuilder.build(view, true);
    top.addListener(SWT.Dispose, e -> viewBuilder.relayout());
    return new SideView(top, view, editor, info);
  }

  /** Creates a text source for the block's side, building the line styles lazily. */
  @NotNull
  private static TextSource computeDiff(@NotNull ChangeBlock block) {
    Side2 side = block.getSide();
    MoveMatchSource options = Check.require(block.getModelRef().getModel());
    FileContents2 refs = options.getOptions();
    DocumentSide sideRef = side.isLeft() ? refs.left() : refs.right();

    // One slot per line; null marks a line whose styles have not been built yet.
    ColorSegment[][] colors = new ColorSegment[sideRef.getLineCount()][];
    return TextSource.fromTokens(sideRef.lines, side, i -> {
      ColorSegment[] existing = colors[i];
      if (existing != null) {
        return existing;
      }

      // Built on first request for a line and cached, so each line is styled at most once.
      ColorSegment[] result = DiffViewController.buildLineStyles(sideRef, i);
      colors[i] = result;
      return result;
    });
  }

  /** Builds the line styles for the given document, with the default style for unspecified ranges. */
  @NotNull
  private static ColorSegment[] buildLineStyles(@NotNull DocumentSide source, int line) {
    // One style per character, DEFAULT where no range applies; later ranges overwrite earlier ones
    // where they overlap.
    ColorSegment[] result = new ColorSegment[source.lines.getLine(line).length()];
    Arrays.fill(result, ColorSegment.DEFAULT);
    for (TokenSpan range : source.spans(line)) {
      Arrays.fill(result, range.start(), range.end(), range.style().segment);
    }
    return result;
  }

  /** Maps offset plus index to each non-null list of the array. */
  @NotNull
  private static Map<Integer, List<ColorSegment>> toIndexMap(int offset, @Nullable List<ColorSegment>[] lists) {
    if (lists == null) {
      return Map.of();
    }

    Map<Integer, List<ColorSegment>> result = new HashMap<>();
    // Example: offset 5 with lists [a, null, b] gives {5: a, 7: b}; null entries leave gaps.
    for (int i = 0; i < lists.length; i++) {
      List<ColorSegment> list = lists[i];
      if (list != null) {
        result.put(offset + i, list);
      }
    }
    return result;
  }
}
