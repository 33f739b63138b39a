/*
 * Log panel model that knows its view so that focus handling can respect the filter field; all
 * constructor arguments pass straight through to LogPanel.
 */
package norterex;

class FocusAwareGraphModel extends LogPanel {
  final LogGraphView view;

  FocusAwareGraphModel(LogGraphView view, boolean filterTypePresent, DateFormatProvider dateFormatProvider,
                       ViewSettings settingsSource, GraphRefColors colors, StyleFactory styleFactory,
                       ConfigStore configStore, LogStyleCache styleCache, GraphHints hints, RefDrawerFactory graphModel,
                       boolean intermediateUpdates, boolean resetOnFocus, RevealCallback revealCallback,
                       LinkViewState cacheSource, OverlapCalculator nodeSource) {
    super(filterTypePresent, dateFormatProvider, settingsSource, colors, styleFactory, configStore, styleCache, hints.getLayoutStrategy(), graphModel,
          intermediateUpdates, resetOnFocus, revealCallback, cacheSource, nodeSource);
    this.view = view;
  }

  @Override
  public void restoreFocus() {
    if (view.filterPanel.getControl().isFocusControl()) {
      return;
    }
    super.restoreFocus();
  }
}
