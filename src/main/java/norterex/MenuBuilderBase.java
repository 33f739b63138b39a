package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A context menu of a view, filled each time it opens: the subclass puts in its items for the selection of the node
 * it was made for. It keeps what its items run with: the tools, the repository's git, the action registry and the merge.
 */
abstract class MenuBuilderBase implements Action {
    protected final boolean expanded;
    @NotNull
    protected final MenuNode treeNode;
    @NotNull
    protected final ToolConfig toolConfig;
    @NotNull
    protected final GitContext context;
    @NotNull
    protected final ActionRegistry registry;
    @NotNull
    protected final MergeHandler mergeHandler;

    MenuBuilderBase(boolean expanded, @NotNull MenuNode treeNode, @NotNull ToolConfig toolConfig, @NotNull GitContext context,
                    @NotNull ActionRegistry registry, @NotNull MergeHandler mergeHandler) {
        this.expanded = expanded;
        this.treeNode = treeNode;
        this.toolConfig = toolConfig;
        this.context = context;
        this.registry = registry;
        this.mergeHandler = mergeHandler;
    }

    @Override
    public final void fillMenu(@NotNull ActionSink sink) {
        populateMenu(treeNode.getSelection(), sink);
    }

    protected abstract void populateMenu(@Nullable List selection, @NotNull ActionSink menu);
}
