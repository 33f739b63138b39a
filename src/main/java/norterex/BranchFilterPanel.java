package norterex;

import com.miratra.norterex.ActionIds;

import org.jetbrains.annotations.Nullable;

/** The log view's filter bar of the branches: names the repository whose branches the graph shows, with its Include Tracked Remote Branches item as the button. */
final class BranchFilterPanel extends FilterBanner {
    @Nullable
    private MenuContext actions;

    /** The window's actions, of which the bar's button runs the tracked-branches item. */
    void setActions(@Nullable MenuContext actions) {
        this.actions = actions;
    }

    @Override
    protected Action2 createAction() {
        return Action2.create("Tracked Remote Branches", () -> {
            final Action2 action = actions != null ? actions.getAction(ActionIds.includeTrackedRemoteBranches) : null;
            if (action != null) {
                action.run();
            }
        });
    }

    void setRoot(@Nullable ConversationRef root) {
        setText(root != null ? "Branches of " + root.getName() : null);
    }
}
