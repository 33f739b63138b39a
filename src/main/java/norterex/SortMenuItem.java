/*
 * A radio menu item for one ref sort mode, checked when the panel already uses that mode. Running
 * it sets the mode, rebuilds the panel, and then persists the mode.
 */
package norterex;

final class SortMenuItem extends Action2 {
  private final RefSortMode sortMode;
  final RefsMenuProvider owner;

  SortMenuItem(RefsMenuProvider owner, String title, RefSortMode sortMode) {
    super(title);
    this.owner = owner;
    this.sortMode = sortMode;

    setRadio(true);
    setEnabled(true);
    setChecked(owner.panel.sortMode == sortMode);
  }

  @Override
  protected void execute() {
    owner.panel.sortMode = sortMode;
    owner.panel.refresh();

    sortMode.save(owner.panel.settings);
  }
}
