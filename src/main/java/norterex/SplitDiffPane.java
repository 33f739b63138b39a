/*
 * Shows two documents side by side with a connector strip between them, and keeps carets, scroll
 * positions and change navigation of both sides in step. createBody builds the widgets and wires
 * the listeners, and setDiff installs a ChangeRef with its line-to-range maps into both viewports.
 * The navigation methods (gotoChange, scrollTo, gotoLine and others) move one side, then call
 * scrollToSide or syncSide so the connector and the VirtualBlockManager follow. focusedSide is the
 * shared state that decides which side a jump is measured on. Most public methods first run
 * checkDiffAttached, so setDiff must already hold the model the supplier currently returns.
 */
package norterex;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class SplitDiffPane extends SliderPanel {

  /**
   * Marker looked up with SideDocument.getLineOf in scrollTo; a negative line means the marker is
   * absent, and the first real change is used instead.
   */
  final static TextLabel CARET_KEY = new TextLabel("caret");
  /**
   * Read in moveCaretToChange to decide whether a jump to a block that is empty on the focused
   * side switches focus to the other side.
   */
  private final static com.miratra.q.core.prop.BooleanProp gotoZeroSizeBlockOption = new GotoZeroSizeBlockProp();

  /**
   * Its result is compared by identity with diffModel in checkDiffAttached.
   */
  @NotNull private final Supplier stateSupplier;

  private VirtualBlockManager scrollSync;
  private DiffConnector diffView;
  Composite container;
  private LayoutHost leftHolder;
  private LayoutHost rightHolder;
  private LayoutHost centerHolder;
  private Composite leftArea;
  private Composite rightArea;
  private DiffTextView leftSide;
  private DiffTextView rightSide;
  @Nullable private DiffViewController navigator;
  private StyledTextViewport leftPane;
  private StyledTextViewport rightPane;
  private DiffBlockSet comparison;
  private ChangeRef diffModel;
  /**
   * Starts on the right, so jumps are measured on right-side lines until the left editor gains
   * focus.
   */
  private Side2 focusedSide = Side2.RIGHT;

  protected SplitDiffPane(boolean flag, @NotNull LineDocument document, @NotNull Supplier stateSupplier) {
    super(flag, false, document);
    if (document == null) {
      throwForNull(0);
    }

    if (stateSupplier == null) {
      throwForNull(1);
    }

    this.stateSupplier = stateSupplier;
  }

  /**
   * Subclasses create the two text views and the connector inside the given composites; all three
   * fields of the returned BootConfig must be non-null, or the checks in createBody fail.
   */
  protected abstract BootConfig createPanes(Composite leftArea, Composite holder, Composite rightArea);

  @Override
  protected Control createBody(Composite parent) {
    // The holders and areas must exist before createPanes runs, because the subclass places its
    // widgets into them.
    this.container = WidgetSetup.createComposite(parent);
    this.leftHolder = new LayoutHost(this.container);
    this.leftArea = WidgetSetup.createComposite(this.leftHolder);
    this.rightHolder = new LayoutHost(this.container);
    this.centerHolder = new LayoutHost(this.container);
    this.rightArea = WidgetSetup.createComposite(this.centerHolder);
    BootConfig config = this.createPanes(this.leftArea, this.rightHolder, this.rightArea);
    this.leftSide = (DiffTextView)Check.notNull(config.first);
    this.diffView = (DiffConnector)Check.notNull(config.second);
    this.rightSide = (DiffTextView)Check.notNull(config.third);
    WeightedRowLayout leftLayout = WeightedRowLayout.of(this.leftArea);
    leftLayout.addFirst(this.leftSide.refreshHighlight());
    leftLayout.setWeight(1);
    leftLayout.addLast(this.leftSide.updateCaretVisibility());
    WeightedRowLayout rightLayout = WeightedRowLayout.of(this.rightArea);
    rightLayout.addLast(this.rightSide.updateCaretVisibility());
    rightLayout.setWeight(1);
    rightLayout.addFirst(this.rightSide.refreshHighlight());
    this.leftHolder.setContent(this.leftArea);
    this.rightHolder.setContent(this.diffView);
    this.centerHolder.setContent(this.rightArea);
    // Each viewport redraws the connector on change, so the lines joining matching blocks follow
    // scrolling on either side.
    this.leftPane = new StyledTextViewport(this.leftSide, (pane) -> {
      this.diffView.update();
    });
    this.rightPane = new StyledTextViewport(this.rightSide, (pane) -> {
      this.diffView.update();
    });
    this.scrollSync = new VirtualBlockManager(this, Arrays.asList(this.leftPane, this.rightPane));
    WeightedRowLayout containerLayout = WeightedRowLayout.of(this.container);
    containerLayout.addLast(this.leftHolder);
    containerLayout.setWeight(1);
    containerLayout.addFirst(this.rightHolder);
    containerLayout.setWeight(1);
    containerLayout.addLast(this.centerHolder);
    WidgetUtil.applyFillLayout(this.container);
    // Paints a frame around both side controls whenever the container is painted.
    this.container.addListener(SWT.Paint, new PaneFramePainter(this));
    // A negative event count moves forward. When the jump changed nothing, Cleanup.beep is
    // called. doit is cleared so the default handling of the event is suppressed.
    ColorKeys.attach(this.diffView, (event) -> {
      if (!this.gotoChange(event.count < 0)) {
        Cleanup.beep();
      }

      event.doit = false;
    });
    // Picking a range in a side's overview jumps to it, measured on that side.
    this.leftSide.setOverviewData((range) -> {
      this.applyChange(this.leftPane, range);
    });
    this.rightSide.setOverviewData((range) -> {
      this.applyChange(this.rightPane, range);
    });
    // When one side scrolls, the linked callback re-syncs the connector and block alignment from
    // that side.
    this.leftSide.linkScroll(this.rightSide, () -> {
      this.scrollToSide(Side2.LEFT);
    });
    this.rightSide.linkScroll(this.leftSide, () -> {
      this.scrollToSide(Side2.RIGHT);
    });
    this.leftSide.setOnFocusGained(() -> {
      this.setFocusedSide(Side2.LEFT);
    });
    this.rightSide.setOnFocusGained(() -> {
      this.setFocusedSide(Side2.RIGHT);
    });
    // On a resize the block layout is rebuilt without scrolling and the view recentred, then
    // the navigator refreshes if one exists.
    this.container.addListener(SWT.Resize, (event) -> {
      this.updateBlocks(false);
      this.diffView.redraw();
      this.scrollSync.scrollToCenter();
      DiffViewController controller = this.navigator;
      if (controller != null) {
        controller.refreshIfReady();
      }

    });
    // comparison and diffModel hold whatever setDiff last stored and may still be null here;
    // setDiff assigns them again on each call.
    this.leftPane.spans = this.comparison;
    this.rightPane.spans = this.comparison;
    this.leftPane.blockModel = this.diffModel;
    this.rightPane.blockModel = this.diffModel;
    return this.container;
  }

  /**
   * Body creation happens here, so every widget field is null until attach is called.
   */
  public void attach(Composite parent) {
    this.checkDiffAttached();
    this.createContent(parent);
    // A slider selection realigns the editors and scrolls the navigator left; a resize only
    // recentres.
    this.addSliderListener((event) -> {
      if (event.type == SWT.Selection) {
        this.scrollSync.syncEditorPositions();
        DiffViewController controller = this.navigator;
        if (controller != null) {
          controller.scrollToLeft();
        }
      } else if (event.type == SWT.Resize) {
        this.scrollSync.scrollToCenter();
      }

    });
  }

  @NotNull
  DiffViewController createNavigator(@NotNull ColorScheme2 colorScheme, @NotNull Settings2 settings, @NotNull LazyRef lazyRef) {
    if (colorScheme == null) {
      throwForNull(2);
    }

    if (settings == null) {
      throwForNull(3);
    }

    if (lazyRef == null) {
      throwForNull(4);
    }

    // A pane accepts only one navigator; a second call fails this check.
    Check.check(this.navigator == null);
    this.navigator = new DiffViewController(colorScheme, settings, lazyRef, this, this.container, new SidePane(this.leftHolder, this.leftArea, this.leftSide), this.rightHolder, this.diffView, new SidePane(this.centerHolder, this.rightArea, this.rightSide));
    DiffViewController controller = this.navigator;
    if (controller == null) {
      throwForNull(5);
    }

    return controller;
  }

  /**
   * A null model installs an empty block set and rebuilds the scroll blocks only if a model was
   * present before, so repeated clears do no work.
   */
  public void setDiff(@Nullable ChangeRef model) {
    if (model == null) {
      boolean hadModel = this.diffModel != null;
      this.comparison = new DiffBlockSet(0, 0);
      this.diffModel = null;
      this.leftPane.blockModel = null;
      this.rightPane.blockModel = null;
      if (hadModel) {
        this.scrollSync.rebuildAndScroll(true, Collections.emptyIterator());
      }

    } else {
      DiffSpanModel leftDocument = model.getSideView(Side2.LEFT);
      DiffSpanModel rightDocument = model.getSideView(Side2.RIGHT);
      List ranges = model.getLines(false);
      this.comparison = new DiffBlockSet(leftDocument.getLineCount(), rightDocument.getLineCount());
      this.comparison.entries.addAll(ranges);
      this.diffModel = model;
      Iterator rangeIterator = ranges.iterator();

      while(rangeIterator.hasNext()) {
        DiffRange range = (DiffRange)rangeIterator.next();
        fillSideMap(this.comparison.leftSpans, range, true);
        fillSideMap(this.comparison.rightSpans, range, false);
      }

      this.leftPane.spans = this.comparison;
      this.rightPane.spans = this.comparison;
      this.leftPane.blockModel = this.diffModel;
      this.rightPane.blockModel = this.diffModel;
      // Blocks are rebuilt with scrolling only after both viewports see the same block set and
      // model.
      ChangesViewModel.checkBlocks(this.comparison.entries, null, null, null);
      this.updateBlocks(true);
    }
  }

  /**
   * With the caret marker present, that line is scrolled into view with the optional selection.
   * Otherwise the first range that is not unchanged is applied, and with no change at all only the
   * side is re-synced.
   */
  public void scrollTo(@Nullable Integer selectionStart, @Nullable Integer selectionEnd) {
    this.checkDiffAttached();
    if (this.diffModel != null) {
      StyledTextViewport pane = this.getActivePane();
      DiffSpanModel document = this.diffModel.getSideView(this.focusedSide);
      int caretLine = document.indexOf(CARET_KEY);
      if (caretLine < 0) {
        Iterator rangeIterator = this.comparison.entries.iterator();

        DiffRange range;
        do {
          if (!rangeIterator.hasNext()) {
            this.scrollToSide(this.focusedSide);
            return;
          }

          range = (DiffRange)rangeIterator.next();
        } while(range.getKind() == ChangeKind.unchanged);

        this.applyChange(pane, range);
      } else {
        List blocks = pane.getBlocksAt(caretLine);
        pane.host.scrollToLine(caretLine, selectionStart, selectionEnd, blocks);
      }

      this.scrollToSide(this.focusedSide);
    }
  }

  /**
   * Returns false with no model, no current line or no change in that direction; the key listener
   * in createBody relies on false to cancel.
   */
  public boolean gotoChange(boolean forward) {
    this.checkDiffAttached();
    if (this.diffModel == null) {
      return false;
    } else {
      StyledTextViewport pane = this.getActivePane();
      int line = pane.host.getCurrentLine();
      if (line < 0) {
        return false;
      } else {
        DiffRange change = forward ? this.findChangeAfter(line) : this.findChangeBefore(line);
        if (change == null) {
          return false;
        } else {
          return this.moveCaretToChange(change, forward ? 1 : -1);
        }
      }
    }
  }

  public boolean moveCaretToChange(DiffRange change, int direction) {
    if (this.diffModel == null) {
      return false;
    } else {
      this.checkDiffAttached();
      if (direction != 0) {
        StyledTextViewport pane = this.focusedSide.isLeft() ? this.leftPane : this.rightPane;
        int caretOffset = pane.textWidget.getCaretOffset();
        int caretLine = pane.textWidget.getLineAtOffset(caretOffset);
        int changeStart = change.getStart(this.focusedSide);
        if (direction < 0 && caretLine < changeStart) {
          return false;
        }

        if (direction > 0 && caretLine > changeStart) {
          return false;
        }
      }

      // A block that is empty on the focused side moves focus to the opposite side when the option
      // is on. Keyboard focus follows only if one of the editors already had it.
      if (change.getLength(this.focusedSide) == 0 && gotoZeroSizeBlockOption.get()) {
        this.setFocusedSide(this.focusedSide.opposite());
        if (this.leftPane.textWidget.isFocusControl() || this.rightPane.textWidget.isFocusControl()) {
          this.focusSide();
        }
      }

      // Top pixels and carets are recorded so the return value reports whether the jump moved
      // anything visible.
      int leftTop = this.leftPane.textWidget.getTopPixel();
      int rightTop = this.rightPane.textWidget.getTopPixel();
      int leftCaret = this.leftPane.textWidget.getCaretOffset();
      int rightCaret = this.rightPane.textWidget.getCaretOffset();
      StyledTextViewport activePane = this.getActivePane();
      this.applyChange(activePane, change);
      return this.leftPane.textWidget.getTopPixel() != leftTop || this.rightPane.textWidget.getTopPixel() != rightTop || this.leftPane.textWidget.getCaretOffset() != leftCaret || this.rightPane.textWidget.getCaretOffset() != rightCaret;
    }
  }

  /**
   * The host finds the line; a negative result means no change lies in that direction, and nothing
   * scrolls.
   */
  public boolean gotoNearbyChange(boolean forward) {
    this.checkDiffAttached();
    StyledTextViewport pane = this.getActivePane();
    int line = pane.host.findChange(forward);
    if (line < 0) {
      return false;
    } else {
      pane.host.scrollToLine(line, null, null, null);
      this.scrollToSide(this.focusedSide);
      return true;
    }
  }

  /**
   * The marker is looked up and scrolled on the right pane regardless of focus, while the side
   * sync uses the focused side.
   */
  public boolean gotoLine(ChangeMarker marker) {
    this.checkDiffAttached();
    int line = this.rightPane.host.indexOf(marker);
    if (line < 0) {
      return false;
    } else {
      this.rightPane.host.scrollToLine(line, null, null, null);
      this.scrollToSide(this.focusedSide);
      return true;
    }
  }

  public void focusSide() {
    this.checkDiffAttached();
    if (this.focusedSide.isLeft()) {
      this.leftPane.textWidget.setFocus();
    } else {
      this.rightPane.textWidget.setFocus();
    }

  }

  public Side2 getFocusedSide() {
    return this.focusedSide;
  }

  /**
   * Only records and marks focus; it never moves keyboard focus, which focusSide does.
   */
  private void setFocusedSide(Side2 side) {
    this.focusedSide = side;
    FocusTracker.setFocused(this.leftPane.textWidget, side.isLeft());
    FocusTracker.setFocused(this.rightPane.textWidget, side.isRight());
  }

  /**
   * Unlike updateSideOnly, this also tells the navigator that the active side changed.
   */
  public void scrollToSide(@NotNull Side2 side) {
    if (side == null) {
      throwForNull(6);
    }

    this.checkDiffAttached();
    this.syncSide(side);
    DiffViewController controller = this.navigator;
    if (controller != null) {
      controller.onFocusChanged(side);
    }

  }

  void updateSideOnly(@NotNull Side2 side) {
    if (side == null) {
      throwForNull(7);
    }

    this.checkDiffAttached();
    this.syncSide(side);
  }

  /** The changes view's names (ChangesViewBase) for the members of this pane. */
  abstract void setContents(@Nullable ChangeRef model);

  public Side2 getActiveSide() {
    return this.getFocusedSide();
  }

  public void setActiveSide(@NotNull Side2 side) {
    this.setFocusedSide(side);
  }

  public boolean navigateNext(boolean strongPriority) {
    return this.gotoChange(true);
  }

  public boolean navigatePrevious(boolean strongPriority) {
    return this.gotoChange(false);
  }

  public boolean navigateTo(ChangeMarker marker) {
    return this.gotoLine(marker);
  }

  public boolean reveal(DiffRange change, int direction) {
    return this.moveCaretToChange(change, direction);
  }

  public void relayout() {
    this.refreshView();
  }

  public void focus() {
    this.focusSide();
  }

  public Control getControl() {
    return this.getContainer();
  }

  public AbstractTextPane getTextViewer() {
    return this.getActivePane().host;
  }

  /**
   * The current block position is saved before rebuilding so the view returns to it; a null
   * position leaves scrolling as the rebuild set it.
   */
  public void refreshView() {
    if (this.comparison != null) {
      ChangeBatch position = this.scrollSync.getCurrentBlockPosition();
      this.updateBlocks(false);
      if (position != null) {
        this.scrollSync.scrollToPosition(position);
      }

    }
  }

  /**
   * The connector is given the top pixel of the side that moved, then the block manager aligns to
   * this editor.
   */
  private void syncSide(@NotNull Side2 side) {
    if (side == null) {
      throwForNull(8);
    }

    StyledTextViewport pane = side.isLeft() ? this.leftPane : this.rightPane;
    int topPixel = pane.textWidget.getTopPixel();
    if (side.isLeft()) {
      this.diffView.setLeftTop(topPixel);
    } else {
      this.diffView.setRightTop(topPixel);
    }

    this.scrollSync.alignToEditor(pane);
  }

  /**
   * Without a navigator, the control from updateCaretVisibility is used, the same one placed in
   * the side layout in createBody.
   */
  @NotNull
  final Control getSideControl(@NotNull Side2 side) {
    if (side == null) {
      throwForNull(9);
    }

    DiffViewController controller = this.navigator;
    if (controller != null) {
      Control control = controller.getSideControl(side);
      if (control == null) {
        throwForNull(10);
      }

      return control;
    } else {
      Object sideControl = side.isLeft() ? this.leftSide.updateCaretVisibility() : this.rightSide.updateCaretVisibility();
      if (sideControl == null) {
        throwForNull(11);
      }

      return (Control)sideControl;
    }
  }

  private void updateBlocks(boolean scroll) {
    if (this.comparison != null) {
      // Each range becomes a two-element array holding the same range twice, matching the two
      // viewports given to the manager in createBody.
      List pairs = (List)((List<DiffRange>)this.comparison.entries).stream().map(range -> new DiffRange[]{range, range}).collect(Collectors.toList());
      this.scrollSync.rebuildAndScroll(scroll, pairs.iterator());
    }
  }

  @Nullable
  private DiffRange findChangeAfter(int line) {
    DiffRange result = null;
    Iterator rangeIterator = this.comparison.entries.iterator();

    while(rangeIterator.hasNext()) {
      DiffRange range = (DiffRange)rangeIterator.next();
      if (range.getKind() != ChangeKind.unchanged && range.getStart(this.focusedSide) > line) {
        result = range;
        break;
      }
    }

    return result;
  }

  @Nullable
  private DiffRange findChangeBefore(int line) {
    DiffRange result = null;
    Iterator rangeIterator = this.comparison.entries.iterator();

    while(rangeIterator.hasNext()) {
      DiffRange range = (DiffRange)rangeIterator.next();
      if (range.getKind() != ChangeKind.unchanged) {
        if (range.getStart(this.focusedSide) >= line) {
          break;
        }

        result = range;
      }
    }

    return result;
  }

  private StyledTextViewport getActivePane() {
    return this.focusedSide.isLeft() ? this.leftPane : this.rightPane;
  }

  private void applyChange(StyledTextViewport pane, DiffRange change) {
    if (this.diffModel == null) {
    } else {
      StyledTextViewport otherPane = pane == this.leftPane ? this.rightPane : this.leftPane;
      Side2 side = Side2.fromLeft(pane == this.leftPane);
      int line = change.getStart(side);
      int otherLine = change.getStart(side.opposite());
      List blocks = pane.getBlocksAt(line);
      if (pane.host.scrollToLine(line, null, null, blocks)) {
        this.scrollToSide(side);
      }

      otherPane.host.setCaretLine(otherLine);
    }
  }

  /**
   * Fails when the supplier's current model is not the one installed by setDiff; it passes while
   * both are null.
   */
  private void checkDiffAttached() {
    Check.check(this.diffModel == this.stateSupplier.get());
  }

  // Maps every line of the range on the given side to the range itself.
  private static void fillSideMap(DiffRange[] lineMap, DiffRange range, boolean left) {
    // The end is exclusive, so a range whose start equals its end on this side writes nothing.
    for(int line = range.getStart(Side2.fromLeft(left)); line < range.getEnd(Side2.fromLeft(left)); ++line) {
      lineMap[line] = range;
    }

  }

  // Reports a violated @NotNull contract; the index identifies the parameter or return value.
  private static void throwForNull(int index) {
    String format;
    switch (index) {
      case 5:
      case 10:
      case 11:
        format = "@NotNull method must not return null";
        break;
      default:
        format = "Argument %s for @NotNull parameter must not be null";
    }

    Object[] args;
    switch (index) {
      case 5:
      case 10:
      case 11:
        args = new Object[0];
        break;
      default:
        args = new Object[1];
    }

    // Argument numbers are zero-based parameter positions; e.g. index 1 (stateSupplier, the third
    // constructor parameter) yields Argument 2 for @NotNull parameter must not be null.
    switch (index) {
      case 1:
      case 4:
        args[0] = "2";
        break;
      case 2:
      case 6:
      case 7:
      case 8:
      case 9:
        args[0] = "0";
        break;
      case 5:
      case 10:
      case 11:
        break;
      default:
        args[0] = "1";
    }

    String message = String.format(format, args);
    RuntimeException exception;
    // Indices 5, 10 and 11 report a null return value and throw IllegalStateException with no
    // argument; all others throw IllegalArgumentException.
    switch (index) {
      case 5:
      case 10:
      case 11:
        exception = new IllegalStateException(message);
        break;
      default:
        exception = new IllegalArgumentException(message);
    }

    throw exception;
  }
}
