/*
 * Gives each refs table row its accessible description by delegating to the panel's
 * RefTreeRenderer.describeRef.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class RefsLabelProvider extends TableRowDescriber<RefTreeNode> {
  final RefsPanel panel;

  RefsLabelProvider(RefsPanel panel, String accessibleName, TableView viewer) {
    super(accessibleName, viewer);
    this.panel = panel;
  }

  @NotNull
  @Override
  protected String describe(@NotNull RefTreeNode item) {
    return panel.model.describeRef(item);
  }
}
