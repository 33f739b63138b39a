/*
 * Creates the three panes and two gutters of an AbstractMergePanel when MergeLayout asks for them,
 * storing each in the panel's fields, and refreshes the panel on layout events. The gutter
 * callbacks read other panes' gutter bounds. createLeftGutter needs leftPane and gutterBounds, and
 * createRightGutter needs gutterBounds and rightPane, so they work only after createMergePane and
 * the matching side pane have run.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import norterex.merge.HighlightMode;
import norterex.merge.StatusListener;

class MergePanelFactory extends MergeLayout {
  final Renderer renderer;
  final Settings2 settings;
  final AbstractMergePanel panel;

  MergePanelFactory(
    AbstractMergePanel panel, boolean twoPane, LineDocument doc, Renderer renderer, Settings2 settings
  ) {
    // Fields are assigned before the super call, so they are already set if MergeLayout's
    // constructor invokes the overridden create methods.
    this.panel = panel;
    this.renderer = renderer;
    this.settings = settings;
    super(twoPane, doc);
  }

  @Override
  protected Control createLeftPane(final Composite parent) {
    // Each pane gets its own PaneCallbacks, shared between its PaneOptions and the pane.
    PaneCallbacks initializer = new PaneCallbacks();
    PaneOptions options = new PaneOptions(false, initializer, renderer);
    panel.leftPane = new LeftTextPane(this, "left", parent, options, settings, initializer, renderer);
    panel.leftPane.setOverviewVisible(false);
    panel.leftPane.setHighlightMode(HighlightMode.NONE);
    panel.leftPane.setInitialSize(new Point(150, 100));
    return panel.leftPane.getControl();
  }

  @Override
  protected Control createLeftGutter(final Composite parent) {
    panel.leftGutter = new Gutter(renderer, parent);
    panel.leftGutter.bind(panel.leftPane.getGutterBounds(), panel.gutterBounds);
    return panel.leftGutter;
  }

  @Override
  protected Control createMergePane(final Composite parent) {
    PaneCallbacks initializer = new PaneCallbacks();
    PaneOptions options = new PaneOptions(true, initializer, renderer);
    panel.mergePane = new MergeTextPane(this, "merge", parent, options, settings, initializer, renderer);
    panel.mergePane.setOverviewVisible(false);
    panel.mergePane.setHighlightMode(HighlightMode.NONE);
    panel.mergePane.setInitialSize(new Point(150, 100));
    // gutterBounds is taken from the merge pane here and used by both gutters.
    panel.gutterBounds = panel.mergePane.getGutterBounds();
    return panel.mergePane.getControl();
  }

  @Override
  protected Control createRightGutter(final Composite parent) {
    panel.rightGutter = new Gutter(renderer, parent);
    panel.rightGutter.bind(panel.gutterBounds, panel.rightPane.getGutterBounds());
    return panel.rightGutter;
  }

  @Override
  protected Control createRightPane(final Composite parent) {
    PaneCallbacks initializer = new PaneCallbacks();
    PaneOptions options = new PaneOptions(false, initializer, renderer);
    panel.rightPane = new RightTextPane(this, "right", parent, options, settings, initializer, renderer);
    panel.rightPane.setLinesVisible(false);
    panel.rightPane.setOverviewVisible(false);
    panel.rightPane.setHighlightMode(HighlightMode.NONE);
    panel.rightPane.setInitialSize(new Point(150, 100));
    return panel.rightPane.getControl();
  }

  @Override
  protected int getLeftLineCount() {
    return panel.leftPane.getLineCount();
  }

  @Override
  protected void onModelChanged() {
    // Can run before the panel constructor assigns navigator, so its null check skips recentring
    // then.
    if(panel.navigator!=null) {
      panel.navigator.scrollToCenter();
      panel.navigator.syncEditorPositions();
    }
    // Merge line numbers are visible only in SPLIT mode. Status listeners are notified last, after
    // gutters and change lists are updated.
    boolean linesVisible = currentMode()==LayoutMode.SPLIT;
    panel.mergePane.setLinesVisible(linesVisible);
    panel.leftRefresher.refresh();
    panel.rightRefresher.refresh();
    panel.updateScrollers();
    for(StatusListener avc1: (List<StatusListener>) panel.changeListeners) avc1.onStatusChanged();
  }

  @Override
  protected void onLayoutChanged() {
    // The panes become writable only when isTwoPane is true, replacing the read-only state set
    // from the constructor's editable flag.
    boolean editable = super.isTwoPane();
    panel.leftPane.setReadOnly(!editable);
    panel.mergePane.setReadOnly(!editable);
    panel.rightPane.setReadOnly(!editable);
    panel.leftRefresher.refresh();
    panel.rightRefresher.refresh();
    panel.navigator.scrollToCenter();
  }
}
