/*
 * Forwards reset and update events from the author filter bar to the view's current filter panel.
 */
package norterex;

class GraphTabListener implements FilterBarListener {
  final GraphTab tab;

  GraphTabListener(GraphTab tab) {
    this.tab = tab;
  }

  @Override
  public void reset(boolean full) {
    this.tab.view.filterPanel.reset(full);
  }

  @Override
  public void update() {
    this.tab.view.filterPanel.update();
  }
}
