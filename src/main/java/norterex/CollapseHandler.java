/*
 * Action for the collapse key. For the selected entry it first undoes an expansion held in the
 * model. Otherwise, for a collapsible top-level entry, it removes the keys of that entry's
 * children from expandedNodes. onChange runs after either change and not otherwise.
 */
package norterex;

import java.util.Collection;

class CollapseHandler extends Action2 {
    final RepositoryContext tree;
    final TreeExpansionModel expansion;
    final Context context;
    final Runnable onChange;

    CollapseHandler(RepositoryContext tree, TreeExpansionModel expansion, Context context, Runnable onChange) {
        this.tree = tree;
        this.expansion = expansion;
        this.context = context;
        this.onChange = onChange;
    }

    @Override
    protected void execute() {
        CommitEntry commitEntry = (CommitEntry)this.tree.getSelectedNode();
        if (this.expansion.canExpand(commitEntry, this.context)) {
            // canExpand has already returned false for a null entry, so the entry here is
            // non-null.
            this.expansion.collapseNode(Check.notNull(commitEntry));
            this.onChange.run();
            return;
        }
        if (TreeExpansionModel.canCollapse(commitEntry, this.context)) {
            // Entries that have a parent are left unchanged.
            if (commitEntry.getOwner() != null) return;
            this.expansion.expandedNodes.removeAll(CommitEntry.keysOf((Collection)commitEntry.getChildren()));
            this.onChange.run();
            return;
        }
    }
}
