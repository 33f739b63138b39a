package norterex;

import org.jetbrains.annotations.NotNull;

/** Action for the expand key: shows the commits collapsed next to the selected entry; onChange runs after a change. */
final class ExpandHandler extends Action2 {
    @NotNull
    private final RepositoryContext tree;
    @NotNull
    private final TreeExpansionModel expansion;
    @NotNull
    private final Runnable onChange;
    @NotNull
    private final Context context;

    ExpandHandler(@NotNull RepositoryContext tree, @NotNull TreeExpansionModel expansion, @NotNull Runnable onChange, @NotNull Context context) {
        this.tree = tree;
        this.expansion = expansion;
        this.onChange = onChange;
        this.context = context;
    }

    @Override
    protected void execute() {
        if (tree.getSelectedNode() instanceof CommitEntry entry && !expansion.canExpand(entry, context) && expansion.expandNode(entry)) {
            onChange.run();
        }
    }
}
