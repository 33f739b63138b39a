/*
 * Hosts a three-way merge view: left, merge and right text panes with a gutter between each side
 * pane and the merge pane, all kept in step. The constructor has MergeLayout build the panes and
 * gutters through MergePanelFactory callbacks that write into this object's fields, then wires
 * scrolling, hunk appliers, caret and resize listeners, and context menus around them. applyState
 * loads the per-pane changes and language strings into DiffModel and refreshes everything, and
 * reset re-binds the owner and reapplies languages and view mode. Editing and navigation always
 * act on the focused pane's current change block and then align or update the other two panes.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.merge.ChangeBlock;
import norterex.merge.ChangePair;
import norterex.merge.FocusTracker;
import norterex.merge.HighlightMode;
import norterex.merge.LineMapping;
import norterex.merge.MenuBuilder;
import norterex.merge.PanelState;
import norterex.merge.StatusListener;

/**
 * Subclasses supply the SWT control for each pane through the three abstract factory methods.
 * LeftTextPane.createControl calls createLeftControl with its parent.
 */
public abstract class AbstractMergePanel extends FontHolder implements CompareController {
  private final PanelOwner owner;
  final MergeLayout layout;
  private final ScrollSync leftScroller;
  private final ScrollSync rightScroller;
  private final ScrollSync mergeScroller;
  final VirtualBlockManager navigator;
  private final FocusTracker focusTracker;
  final HunkApplier leftApplier;
  final HunkApplier rightApplier;
  private final Palette statusParser;
  final ActionController actionController;
  private final DiffModel diffModel;
  /**
   * Caret, status and group listener lists are raw and are cast to their element type when
   * iterated.
   */
  private final List caretListeners = new ArrayList<>();
  final List changeListeners = new ArrayList<>();
  private final List groupListeners = new ArrayList<>();
  @NotNull final LeftRefresher leftRefresher;
  @NotNull final RightRefresher rightRefresher;
  final UndoContext leftActions;
  final UndoContext rightActions;
  final UndoContext mergeActions;
  PanelContentHandler contentHandler;
  /**
   * Raw language strings from the last PanelState, parsed by the Palette only when restoreStates
   * runs; null means Language.None.
   */
  private String leftState;
  private String rightState;
  private String mergeState;
  /**
   * The panes, gutters and gutterBounds are assigned by MergePanelFactory while layout.setup runs,
   * not by direct assignment in this constructor.
   */
  TextPane leftPane;
  TextPane mergePane;
  TextPane rightPane;
  Gutter leftGutter;
  Gutter rightGutter;
  GutterBounds gutterBounds;
  /**
   * setViewMode only stores this value; it reaches actionController when reset calls
   * updateViewMode.
   */
  CompareOptions viewMode = CompareOptions.DEFAULT_OPTIONS;
  boolean restoring;
  /**
   * Set by setState so restoreStates keeps the forced language; cleared again by applyState.
   */
  private boolean stateOverridden;

  protected abstract @Nullable Control createLeftControl(@NotNull Composite lpcc);

  protected abstract @Nullable Control createRightControl(@NotNull Composite rpcc);

  protected abstract @Nullable Control createMergeControl(@NotNull Composite mpcc);

  /**
   * The order of steps matters: the pane fields are null until layout.setup returns, DiffModel
   * needs all three panes, and the appliers need focusTracker.
   */
  protected AbstractMergePanel(
    @NotNull Composite parent, @NotNull LayoutMode mode, boolean editable, ActionSource actionSource,
    @NotNull PanelEnvironment env, @NotNull SettingsSource2 settingsSource, final @NotNull PanelOwner owner
  ) {
    super(parent.getDisplay());
    if(owner==null) reportNull(4);
    this.owner = owner;
    Settings2 settings = env.getSettings();
    final Renderer renderer = env.createRenderer(parent.getDisplay());
    statusParser = env.getTheme();
    leftRefresher = new LeftRefresher(this, renderer);
    rightRefresher = new RightRefresher(this, renderer);
    layout = new MergePanelFactory(this, editable, renderer, renderer, settings);
    // Creates the panes and gutters through MergePanelFactory, so it must run before any leftPane,
    // rightPane or mergePane access below.
    layout.setup(mode, parent);
    layout.setMinimumSize(new Point(700, 300));
    leftPane.setReadOnly(!editable);
    rightPane.setReadOnly(!editable);
    mergePane.setReadOnly(!editable);
    ColorKeys.attach(layout.getControl(), new PaneInitializer(this, env));
    leftScroller = new ScrollSync(false, leftPane.getMapping(), renderer);
    rightScroller = new ScrollSync(false, rightPane.getMapping(), renderer);
    mergeScroller = new ScrollSync(true, mergePane.getMapping(), renderer);
    leftGutter.addListener(SWT.Resize, event -> this.leftRefresher.refresh());
    rightGutter.addListener(SWT.Resize, event -> this.rightRefresher.refresh());
    // A negative event.count calls navigateChange with forward set to true, and any other count
    // calls it with false.
    Listener row = event -> this.navigateChange(event.count < 0);
    ColorKeys.attach(leftGutter, row);
    ColorKeys.attach(rightGutter, row);
    diffModel = new DiffModel(leftPane, rightPane, mergePane);
    actionController = new ActionController(diffModel, actionSource, ActionDefaults.NONE, env.getActionSource(), this);
    focusTracker = new PaneFocusTracker(this, leftPane, rightPane, mergePane);
    // The appliers mirror each other: leftApplier pairs left with merge, rightApplier pairs merge
    // with right, so applyChange passes the pair first to rightApplier.
    leftApplier = new HunkApplier(leftPane, mergePane, focusTracker, settingsSource);
    rightApplier = new HunkApplier(mergePane, rightPane, focusTracker, settingsSource);
    leftGutter.setHandler(new LeftGutterListener(this));
    rightGutter.setHandler(new RightGutterListener(this));
    mergePane.setHandler(new MergeGutterListener(this));
    this.navigator = new VirtualBlockManager(layout, Arrays.asList(leftPane, mergePane, rightPane));
    // Each pane gets its own ActionSet; only its undo context is kept, and edits are recorded in
    // the undo context of the pane they change.
    ActionSet actionSet = new ActionSet(this, leftPane);
    leftActions = actionSet.undoContext;
    ActionSet actionSet1 = new ActionSet(this, rightPane);
    rightActions = actionSet1.undoContext;
    mergeActions = new ActionSet(this, mergePane).undoContext;
    PaneLinker.link(leftPane, rightPane, mergePane);
    layout.getControl().addListener(SWT.Resize, (e) -> {
      leftRefresher.refresh();
      rightRefresher.refresh();
      updateScrollers();
    });
    // The refresh is queued with asyncExec, so it runs on the UI thread after the current resize
    // handling returns rather than during it.
    mergePane.getControl().addListener(SWT.Resize, (e) -> {
      layout.getControl().getDisplay().asyncExec(new AsyncRefresh(this));
    });
    layout.setHandler((Listener) event -> {
      // On Selection the editors are re-synced and relaid out and both gutters repainted; on
      // Resize the view is recentred.
      if(event.type==SWT.Selection) {
        navigator.syncEditorPositions();
        leftPane.relayout();
        rightPane.relayout();
        mergePane.relayout();
        leftRefresher.refresh();
        rightRefresher.refresh();
      } else if(event.type==SWT.Resize) {
        navigator.scrollToCenter();
      }
    });
    // A single listener is shared by all three panes. It forwards each caret move to the
    // registered caret listeners and then fires a group change, so any caret move notifies group
    // listeners.
    CaretMoveListener caretMover = (i1, i2, i3) -> {
      for(CaretMoveListener listener: (List<CaretMoveListener>) caretListeners)
        listener.caretMoved(i1, i2, i3);
      fireGroupChanged();
    };
    leftPane.addCaretListener(caretMover);
    rightPane.addCaretListener(caretMover);
    mergePane.addCaretListener(caretMover);
    navigator.scrollToCenter();
    leftPane.setName("left");
    rightPane.setName("right");
    mergePane.setName("merge");
    env.register(this);
    owner.bind(this);
    // A side pane's menu edits the merge pane under mergeActions. The mapping function turns a
    // side block into its ChangePair.
    LeftMenuItems leftContext = new LeftMenuItems(this, leftPane, mergePane, mergeActions);
    Function<ChangeBlock, ChangeBlock> cblmerge = (q)->((ChangeSide) q).getPair();
    LeftNavigationItems leftNav = new LeftNavigationItems(this, leftPane, mergePane, "",
      cblmerge, mergeActions
    );
    LeftSimpleItems leftSimple = new LeftSimpleItems(this, leftPane, mergePane, "",
      mergeActions
    );
    // The null entry makes setMenu call finish on the menu argument at that point, before the
    // items built by MenuBuilder.
    setMenu(leftPane, leftContext, leftNav, leftSimple, null, MenuBuilder.build(leftPane));
    MergeMenuItems mergeContext =
      new MergeMenuItems(this, mergePane, leftPane, leftActions);
    MergeRightMenuItems mergeRightContext =
      new MergeRightMenuItems(this, mergePane, rightPane, rightActions);
    // Merge pane menus pull from a side pane under that side's undo context and map the clicked
    // ChangePair to its left or right side.
    MergeNavigationItems mergeNav = new MergeNavigationItems(
      this, mergePane, leftPane, "", (Function<ChangeBlock, ChangeBlock>) (q)->((ChangePair) q).getLeftSide(), leftActions
    );
    MergeSimpleItems mergeSimple = new MergeSimpleItems(this, mergePane, leftPane, "",
      leftActions
    );
    MergeRightNavigationItems mergeRightNav =
      new MergeRightNavigationItems(this, mergePane, rightPane, "", (Function<ChangeBlock, ChangeBlock>) (q)->((ChangePair) q).getRightSide(), rightActions);
    MergeRightSimpleItems mergeRightSimple =
      new MergeRightSimpleItems(this, mergePane, rightPane, "", rightActions);
    setMenu(
      mergePane, mergeContext,
      mergeRightContext, mergeNav,
      mergeSimple, mergeRightNav,
      mergeRightSimple,
      null, MenuBuilder.build(mergePane)
    );
    RightMenuItems rightContext =
      new RightMenuItems(this, rightPane, mergePane, mergeActions);
    RightNavigationItems rightNav = new RightNavigationItems(
      this, rightPane, mergePane, "", (Function<ChangeBlock, ChangeBlock>) (q)->((ChangeSide) q).getPair(), mergeActions
    );
    RightSimpleItems rightSimple = new RightSimpleItems(this, rightPane, mergePane, "",
      mergeActions
    );
    setMenu(rightPane, rightContext, rightNav, rightSimple, null, MenuBuilder.build(rightPane));
  }

  @Override public final void addGroupListener(final @NotNull GroupListener n) {
    assert n!=null;
    groupListeners.add(n);
  }

  /**
   * Repaints the pane contents, then both gutters, then hands the current change lists to the
   * panes again.
   */
  public final void refreshAll() {
    leftPane.refresh();
    rightPane.refresh();
    mergePane.refresh();
    leftRefresher.refresh();
    rightRefresher.refresh();
    updateScrollers();
  }

  public final boolean isTwoPane() {
    return layout.isTwoPane();
  }

  @Override public final void setBusy(boolean busy) {
    layout.setBusy(busy);
  }

  @Override public PaneContent getContent() {
    return getActivePane().getContent();
  }

  /**
   * Applies the font to all panes, recomputes gutters and centring, and ends by turning redraw
   * back on for the whole layout control.
   */
  @Override protected void onFontChanged(@NotNull final Font font) {
    assert font!=null;
    leftPane.setFont(font);
    rightPane.setFont(font);
    mergePane.setFont(font);
    leftRefresher.refresh();
    rightRefresher.refresh();
    navigator.scrollToCenter();
    updateScrollers();
    layout.getControl().setRedraw(true);
  }

  @Override public final void setLineSpacing(final int spacing) {
    leftPane.setLineSpacing(spacing);
    rightPane.setLineSpacing(spacing);
    mergePane.setLineSpacing(spacing);
  }

  @Override public final void setScrollPosition(final int position) {
    leftPane.setScrollPosition(position);
    rightPane.setScrollPosition(position);
    mergePane.setScrollPosition(position);
  }

  @Override public void setWordWrap(final boolean enabled) {
    leftPane.setWordWrap(enabled);
    rightPane.setWordWrap(enabled);
    mergePane.setWordWrap(enabled);
  }

  @Override public void setViewMode(final @NotNull CompareOptions mode) {
    assert mode!=null;
    viewMode = mode;
  }

  /**
   * Re-binds the owner, reapplies the stored languages unless setState overrode them, refreshes,
   * and only then pushes the pending view mode.
   */
  @Override public void reset() {
    owner.bind(this);
    restoreStates();
    refreshAll();
    updateViewMode();
  }

  @Override public boolean canMove(final boolean left) {
    // True for left means the focused pane can undo; false means it can redo.
    TextPane pane = getActivePane();
    return left ? pane.canUndo() : pane.canRedo();
  }

  @Override public void navigate(final boolean forward) {
    navigateChange(forward);
  }

  /**
   * The merge pane's language wins. Otherwise the left one is used unless it is None, and then the
   * right one, which may itself be None. Example: merge None, left None, right Java gives Java.
   */
  @Override public @NotNull Language getState() {
    Language lang = mergePane.getLanguage();
    if(lang!=Language.None) return lang;
    Language left = leftPane.getLanguage();
    Language right = rightPane.getLanguage();
    Language result = (left!=Language.None) ? left : right;
    assert result!=null;
    return result;
  }

  /**
   * Forces one language onto all panes and refreshes each; stateOverridden stops a later reset
   * from restoring the stored ones.
   */
  @Override public void setState(final @NotNull Language lang) {
    assert lang!=null;
    stateOverridden = true;
    leftPane.setLanguage(lang);
    leftPane.refresh();
    rightPane.setLanguage(lang);
    rightPane.refresh();
    mergePane.setLanguage(lang);
    mergePane.refresh();
  }

  @Override public boolean isDisposed() {
    return layout.isDisposed();
  }

  public final @NotNull TextPane getActivePane() {
    // The tracker's focused pane is cast to TextPane; the assertion requires the tracker to always
    // report one.
    final TextPane result = (TextPane) focusTracker.getFocused();
    assert result!=null;
    return result;
  }

  public final @NotNull Control getPanel() {
    final Composite result = layout.getControl();
    assert result!=null;
    return result;
  }

  public @NotNull TextPane getLeftPane() {
    final TextPane result = this.leftPane;
    assert result!=null;
    return result;
  }

  public @NotNull TextPane getMergePane() {
    final TextPane result = this.mergePane;
    assert result!=null;
    return result;
  }

  public @NotNull TextPane getRightPane() {
    final TextPane result = this.rightPane;
    assert result!=null;
    return result;
  }

  public final void setLayoutMode(final @NotNull LayoutMode mode) {
    assert mode!=null;
    layout.setMode(mode);
  }

  public final @NotNull LayoutMode getLayoutMode() {
    final LayoutMode result = layout.currentMode();
    assert result!=null;
    return result;
  }

  public final @NotNull DocumentSource getRightSource() {
    final TextPane result = this.rightPane;
    assert result!=null;
    return result;
  }

  public final @NotNull DocumentSource getMergeSource() {
    final TextPane result = this.mergePane;
    assert result!=null;
    return result;
  }

  /**
   * true selects CHARACTERS highlighting and false NONE; canApply and canApplyMerge treat NONE as
   * disabled.
   */
  private void refreshLeft(final boolean highlight) {
    leftPane.setHighlightMode(highlight ? HighlightMode.CHARACTERS : HighlightMode.NONE);
    leftRefresher.refresh();
  }

  public final void refreshRight(final boolean highlight) {
    rightPane.setHighlightMode(highlight ? HighlightMode.CHARACTERS : HighlightMode.NONE);
    rightRefresher.refresh();
  }

  /**
   * Both gutters are refreshed because the merge pane borders both of them.
   */
  public final void refreshMerge(final boolean highlight) {
    mergePane.setHighlightMode(highlight ? HighlightMode.CHARACTERS : HighlightMode.NONE);
    leftRefresher.refresh();
    rightRefresher.refresh();
  }

  /**
   * Highlight modes are set before the model update, and the CompletionCallback is installed last,
   * after refreshAll. Only mergeState's parsed language is passed to DiffModel; the pane languages
   * are applied later by restoreStates.
   */
  public final void applyState(
    final @NotNull PanelState state, final boolean restoring, final boolean openChange,
    final @NotNull Runnable callback
  ) {
    assert state!=null;
    assert callback!=null;
    refreshLeft(state.isLeftHighlighted());
    refreshRight(state.isRightHighlighted());
    refreshMerge(state.isMergeHighlighted());
    leftState = state.getLeftState();
    mergeState = state.getMergeState();
    rightState = state.getRightState();
    this.restoring = restoring;
    stateOverridden = false;
    diffModel.update(state.getLeftChanges(), state.getRightChanges(), state.getMergeChanges(),
      statusParser.parseLanguage(mergeState)
    );
    if(openChange) mergePane.revealCaret();
    refreshAll();
    mergePane.setBlockListener(new CompletionCallback(
      this, callback));
  }

  public final void addCaretListener(final @NotNull CaretMoveListener listener) {
    assert listener!=null;
    caretListeners.add(listener);
  }

  public final ItemSupplier getLeftSupplier() {
    // Each call flushes Cleanup first and then wraps the left pane's content.
    return () -> {
      Cleanup.assertEdt();
      return ItemList.of(leftPane.getContent().getLines());
    };
  }

  public final ItemSupplier getRightSupplier() {
    return () -> {
      Cleanup.assertEdt();
      return ItemList.of(rightPane.getContent().getLines());
    };
  }

  /**
   * First checks that the pane being written has highlighting on: for left that is the right pane
   * when it has focus, otherwise the merge pane; for right, the left pane or the merge pane. Then
   * a current block is needed, and in the merge pane the chosen side must still be unresolved.
   */
  public final boolean canApply(final boolean left) {
    TextPane pane = getActivePane();
    if(left) {
      if(pane==rightPane) {
        if(rightPane.getContent().getHighlightMode()==HighlightMode.NONE) return false;
      } else {
        if(mergePane.getContent().getHighlightMode()==HighlightMode.NONE) return false;
      }
    } else {
      if(pane==leftPane) {
        if(leftPane.getContent().getHighlightMode()==HighlightMode.NONE) return false;
      } else {
        if(mergePane.getContent().getHighlightMode()==HighlightMode.NONE) return false;
      }
    }
    if(pane==leftPane) {
      return leftPane.getCurrentBlock()!=null;
    } else if(pane==rightPane) {
      return rightPane.getCurrentBlock()!=null;
    } else {
      Check.isTrue(pane==mergePane);
      ChangePair change = (ChangePair) mergePane.getCurrentBlock();
      if(change==null) return false;
      BlockStatus status;
      if(left) status = change.getLeftSide().getStatus();
      else status = change.getRightSide().getStatus();
      return !status.isResolved();
    }
  }

  /**
   * When the merge pane has focus, the flag picks which side is applied and both cases record into
   * mergeActions. From a side pane the flag is passed through, and the undo context switches with
   * it: left pane true uses mergeActions and false leftActions; right pane true uses rightActions
   * and false mergeActions.
   */
  public final void applyChange(final boolean left) {
    TextPane pane = getActivePane();
    ChangeSide change;
    ChangePair pair;
    if(pane==leftPane) {
      change = (ChangeSide) leftPane.getCurrentBlock();
      if(change==null) return;
      pair = change.getPair();
      leftApplier.apply(change, pair, left, left ? mergeActions : leftActions);
    } else if(pane==rightPane) {
      change = (ChangeSide) rightPane.getCurrentBlock();
      if(change==null) return;
      pair = change.getPair();
      rightApplier.apply(pair, change, left, left ? rightActions : mergeActions);
    } else {
      Check.isTrue(pane==mergePane);
      pair = (ChangePair) mergePane.getCurrentBlock();
      if(pair==null) return;
      if(left) {
        change = pair.getLeftSide();
        leftApplier.apply(change, pair, true, mergeActions);
      } else {
        change = pair.getRightSide();
        rightApplier.apply(pair, change, false, mergeActions);
      }
    }
  }

  /**
   * Requires merge focus, highlighting on, a current pair, and both of its sides unresolved.
   */
  public final boolean canApplyMerge() {
    if(getActivePane()!=mergePane) return false;
    if(mergePane.getContent().getHighlightMode()==HighlightMode.NONE) return false;
    ChangePair change;
    change = (ChangePair) mergePane.getCurrentBlock();
    if(change==null) return false;
    BlockStatus status;
    status = change.getLeftSide().getStatus();
    if(status.isResolved()) return false;
    status = change.getRightSide().getStatus();
    return !status.isResolved();
  }

  /**
   * Only with merge focus and an active selection. true puts the left side's lines first and the
   * right side's after, false the reverse, both through applyHunk.
   */
  public final void moveChange(final boolean left) {
    if(getActivePane()!=mergePane) return;
    if(!mergePane.isSelectionActive()) return;
    ChangePair change = (ChangePair) mergePane.getCurrentBlock();
    if(change==null) return;
    if(left) {
      applyHunk(leftPane, rightPane, change, change.getLeftSide(), change.getRightSide());
    } else {
      applyHunk(rightPane, leftPane, change, change.getRightSide(), change.getLeftSide());
    }
  }

  public final void addStatusListener(final @NotNull StatusListener listener) {
    assert listener!=null;
    changeListeners.add(listener);
  }

  public final boolean hasUnresolved() {
    // A linear scan of every merge line; it returns as soon as a marker reports a change.
    int count = mergePane.getLineCount();
    for(int i = 0; i<count; i++) {
      LineMarker marker = mergePane.getLineMarker(i);
      if(marker!=null&&marker.hasChange()) return true;
    }
    return false;
  }

  public void setContentHandler(final @NotNull PanelContentHandler contentHandler) {
    if(contentHandler==null) reportNull(28);
    this.contentHandler = contentHandler;
  }

  /**
   * Contributors run in the given order each time the menu is built.
   */
  private void setMenu(final TextPane pane, final MenuItemContributor... items) {
    pane.setContextMenu((MenuItemContributor) (m, i, p)->{
      for(MenuItemContributor i1 : items) {
        if(i1!=null) i1.createMenuItems(m, i, p);
        else p.addSeparator();
      }
    });
  }

  private void updateViewMode() {
    actionController.setViewMode(viewMode);
  }

  // Replaces the merge block with the lines of the first side followed by the lines of the second side.
  private void applyHunk(
    TextPane focused, TextPane from, ChangePair pair,
    ChangeSide fromHunk, ChangeSide toHunk
  ) {
    LineMapping mapping = focused.getMapping();
    LineMapping otherMapping = from.getMapping();
    if(mapping.isEmpty()||otherMapping.isEmpty()) return;
    LineMapping mergeMapping = this.mergePane.getMapping();
    Integer start = mapping.getStart(fromHunk);
    Integer end = mapping.getEnd(fromHunk);
    Integer otherStart = otherMapping.getStart(toHunk);
    Integer otherEnd = otherMapping.getEnd(toHunk);
    Integer mergeStart = mergeMapping.getStart(pair);
    Integer mergeEnd = mergeMapping.getEnd(pair);
    if(start==null||end==null) return;
    if(otherStart==null||otherEnd==null) return;
    if(mergeStart==null||mergeEnd==null) return;
    int fs = start;
    int fe = end;
    int ts = otherStart;
    int te = otherEnd;
    int ms = mergeStart;
    int me = mergeEnd;
    String[] sourceLines = focused.getLines(fs, fe);
    String[] toLines = from.getLines(ts, te);
    // If a pane returns fewer lines than its mapped span, the method returns before the first
    // replacement, so the merge pane is never half edited.
    if(sourceLines.length!=fe-fs||toLines.length!=te-ts) return;
    int linespan = fe-fs+te-ts;
    mergeMapping.resize(pair, linespan);
    LineBlockEditor.replaceLines(ms, me, sourceLines, this.mergePane, mergeActions);
    // etoLine equal to etoEnd makes the second replacement an empty range, that is, an insertion
    // right after the first lines.
    int etoLine = ms+fe-fs;
    int etoEnd = etoLine;
    // When the insertion point is the merge pane's last line, the second hunk ends at its
    // document's end and that last line has no segments, the empty trailing line is replaced
    // instead of kept.
    if(etoLine==this.mergePane.getLineCount()-1&&te==from.getLineCount()) {
      if(this.mergePane.getLineSegments(this.mergePane.getLineCount()-1).isEmpty()) etoEnd++;
    }
    LineBlockEditor.replaceLines(etoLine, etoEnd, toLines, this.mergePane, mergeActions);
  }

  private void navigateChange(final boolean forward) {
    // The next or previous block may be null; setCurrentBlock then receives null and the cast
    // below gives a null pair, so only the caret reveal happens.
    TextPane pane = getActivePane();
    ChangeBlock change;
    if(forward) change = pane.getNextBlock();
    else change = pane.getPreviousBlock();
    pane.setCurrentBlock(change);
    ChangePair pair;
    ChangeSide left = null;
    ChangeSide right = null;
    if(change instanceof ChangeSide) {
      ChangeSide hunk = (ChangeSide) change;
      pair = hunk.getPair();
    } else {
      pair = (ChangePair) change;
    }
    if(pair!=null) {
      left = pair.getLeftSide();
      right = pair.getRightSide();
    }
    // When isTwoPane is true the other panes are scrolled to the matching block; otherwise the
    // matching block is made current in each other pane.
    if(isTwoPane()) {
      if(left!=null&&pane!=leftPane) scrollToHunk(leftPane, left);
      if(right!=null&&pane!=rightPane) scrollToHunk(rightPane, right);
      if(pair!=null&&pane!=mergePane) scrollToHunk(mergePane, pair);
    } else {
      if(left!=null&&pane!=leftPane) leftPane.setCurrentBlock(left);
      if(right!=null&&pane!=rightPane) rightPane.setCurrentBlock(right);
      if(pair!=null&&pane!=mergePane) mergePane.setCurrentBlock(pair);
    }
    pane.revealCaret();
  }

  private void restoreStates() {
    if(!stateOverridden) {
      // A missing stored string maps to Language.None.
      leftPane.setLanguage(leftState!=null ? statusParser.parseLanguage(leftState) : Language.None);
      rightPane.setLanguage(rightState!=null ? statusParser.parseLanguage(rightState) : Language.None);
      mergePane.setLanguage(mergeState!=null ? statusParser.parseLanguage(mergeState) : Language.None);
    }
  }

  final void saveState() {
    // Rebuilds the navigator from the left change list only.
    BlockIterator iterator = new BlockIterator(diffModel.getLeftChanges());
    navigator.rebuildAndScroll(false, iterator);
  }

  /**
   * Picks the first unresolved pair in merge-change order, not the next one after the caret.
   * Returns false if the left mapping is empty, nothing is unresolved, or the pair has neither
   * bound.
   */
  final boolean selectNextUnresolved() {
    if(leftPane.getMapping().isEmpty()) return false;
    ChangePair first = null;
    for(ChangeBlock block: (Iterable<ChangeBlock>) diffModel.getMergeChanges()) {
      BlockStatus status = block.getStatus();
      if(!status.isResolved()) {
        first = (ChangePair) block;
        break;
      }
    }
    if(first==null) return false;
    if(first.getLeftBound()==null&&first.getRightBound()==null) return false;
    mergePane.setCurrentBlock(first);
    if(isTwoPane()) {
      navigator.alignToEditor(mergePane);
      scrollToHunk(leftPane, first.getLeftSide());
      scrollToHunk(rightPane, first.getRightSide());
    } else {
      leftPane.setCurrentBlock(first.getLeftSide());
      rightPane.setCurrentBlock(first.getRightSide());
    }
    mergePane.revealCaret();
    return true;
  }

  private void scrollToHunk(final @NotNull TextPane pane, final @NotNull ChangeBlock change) {
    if(pane==null) reportNull(29);
    if(change==null) reportNull(30);
    LineMapping mapping = pane.getMapping();
    Integer offset = mapping.getStart(change);
    Integer max = mapping.getEnd(change);
    // A block not present in this pane's mapping is skipped silently.
    if(offset==null||max==null) return;
    pane.scrollTo(offset, max);
  }

  final void updateScrollers() {
    // Resize and layout callbacks can reach this before the constructor assigns diffModel, hence
    // the guard.
    if(diffModel==null) return;
    leftPane.setChanges(diffModel.getLeftChanges(), leftScroller);
    rightPane.setChanges(diffModel.getRightChanges(), rightScroller);
    mergePane.setChanges(diffModel.getMergeChanges(), mergeScroller);
  }

  final void fireGroupChanged() {
    for(GroupListener n: (List<GroupListener>) groupListeners) n.notifyGroupChanged(this);
  }

  private static void reportNull(int argIndex) {
    String message;
    switch(argIndex) {
    case 8:
    case 9:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 17:
    case 18:
    case 19:
    case 20:
    case 25:
    case 26:
    case 27:
      message = "@NotNull method must not return null";
      break;
    default:
      message = "Argument %s for @NotNull parameter must not be null";
    }
    Object[] args;
    switch(argIndex) {
    case 8:
    case 9:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 17:
    case 18:
    case 19:
    case 20:
    case 25:
    case 26:
    case 27:
      args = new Object[0];
      break;
    default:
      args = new Object[1];
    }
    switch(argIndex) {
    default:
      args[0] = "0";
      break;
    case 1:
    case 30:
      args[0] = "1";
      break;
    case 2:
      args[0] = "4";
      break;
    case 3:
      args[0] = "5";
      break;
    case 4:
      args[0] = "6";
      break;
    case 22:
      args[0] = "3";
      break;
    case 8:
    case 9:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 17:
    case 18:
    case 19:
    case 20:
    case 25:
    case 26:
    case 27:
    }
    String formatted = String.format(message, args);
    RuntimeException throwable;
    switch(argIndex) {
    case 8:
    case 9:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 17:
    case 18:
    case 19:
    case 20:
    case 25:
    case 26:
    case 27:
      throwable = new IllegalStateException(formatted);
      break;
    default:
      throwable = new IllegalArgumentException(formatted);
    }
    throw throwable;
  }
}
