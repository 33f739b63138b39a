/*
 * Fills the refs panel's view menu with three sort radio items and an "Always Show Tags" toggle.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class RefsMenuProvider implements Action {
  final RefsPanel panel;

  RefsMenuProvider(RefsPanel panel) {
    this.panel = panel;
  }

  @Override
  public void fillMenu(@NotNull ActionSink sink) {
    sink.add(new SortMenuItem(this,
        "Sort By Name",
        RefSortMode.BY_NAME));
    sink.add(new SortMenuItem(this,
        "Sort By Name (numbers descending)",
        RefSortMode.BY_NAME_NUMBERS_REVERSED));
    sink.add(new SortMenuItem(this,
        "Sort By Date",
        RefSortMode.BY_DATE));

    sink.addSeparator();

    // The toggle stores the inverse of the value passed in through setShowTags, which notifies the
    // filter's listeners and persists the flag.
    sink.add(ToggleActions.create("Always Show Tags", panel.filter.isShowTags(), selected -> panel.filter.setShowTags(!selected)));
  }
}
