package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Selects the feature range of a branch the selection gives with the branch it is based on: its tip and the merge base
 * with that branch, in the graph.
 */
abstract class RangeResolver extends ViewRefAction {
    protected RangeResolver(@NotNull StateProvider stateProvider) {
        super(stateProvider, ViewType.history, ViewType.agentCompact, ViewType.refs);
    }

    /** The branch and the branch it is based on (first, second), null when the selection gives none. */
    @Nullable
    protected abstract ChangeBatch resolve(@NotNull ActionContext ctx);

    @Override
    protected boolean isVisible(@NotNull ActionContext ctx, @NotNull ActionEnvironment env) {
        return super.isVisible(ctx, env) && resolve(ctx) != null;
    }

    @Override
    protected void perform(@NotNull ActionContext ctx, @NotNull ActionEnvironment env) {
        final ChangeBatch range = Check.notNull(resolve(ctx));
        env.getTasks().submit(new MergeBaseRangeSelector(null, ctx.getConversation(), (BranchRef2) range.first, (BranchRef2) range.second,
                                                         env.getRepoControls()));
    }
}
