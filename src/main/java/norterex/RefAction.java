/*
 * Base for window actions on one branch or tag. isVisible and perform both go through findBranch,
 * which prefers the branch snapshot of the commit data and falls back to the ref selected in the
 * refs pane. Subclasses narrow the choice through accepts and do their work in run.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A window action on one selected branch or tag: the branch the graph's selection stands for, else the ref selected in
 * the refs pane. Shown while one is selected that the action accepts.
 */
public abstract class RefAction extends ViewRefAction {
    protected RefAction(@NotNull StateProvider stateProvider) {
        super(stateProvider, ViewType.history, ViewType.agentCompact, ViewType.refs);
    }

    protected boolean accepts(@NotNull BranchSnapshot branch) {
        return true;
    }

    protected abstract void run(@NotNull BranchSnapshot branch, @NotNull ConversationRef conversation, @NotNull ActionContext ctx,
                                @NotNull ActionEnvironment env);

    @Override
    protected boolean isVisible(@NotNull ActionContext ctx, @NotNull ActionEnvironment env) {
        // accepts is first applied to the context's parent snapshot, so a subclass that rejects it
        // hides the action whatever is selected.
        if (!super.isVisible(ctx, env) || !accepts(ctx.getParent())) {
            return false;
        }
        final BranchSnapshot branch = findBranch(ctx);
        return branch != null && accepts(branch);
    }

    @Override
    protected void perform(@NotNull ActionContext ctx, @NotNull ActionEnvironment env) {
        // perform expects findBranch to still find a branch, as isVisible required before showing
        // the action.
        run(Check.notNull(findBranch(ctx)), ctx.getConversation(), ctx, env);
    }

    @Nullable
    private static BranchSnapshot findBranch(@NotNull ActionContext ctx) {
        final BranchSnapshot branch = ctx.getCommitData().getSnapshot();
        if (branch != null) {
            return branch;
        }
        final RefItem item = ctx.getEvent() != null ? ctx.getEvent().getRefs().getSelectedItem() : null;
        // A missing event, no selected item, or a ref that is neither a branch nor a tag all give
        // null, which hides the action.
        if (item == null || !(item.getRef().isBranch() || item.getRef().isTag())) {
            return null;
        }
        // The snapshot built from the pane carries the tracking ref and whether the selection is
        // current; the last two arguments are passed as null.
        return BranchSnapshot.create(item.getRef(), item.getTrackingRef(), ctx.getSelection().isCurrent(), null, null);
    }
}
