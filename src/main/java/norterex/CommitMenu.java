package norterex;

import java.util.function.Supplier;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.norterex.ActionIds;

/** The graph's context menu for its selected commits: the window's actions for them, found through the menu context. */
final class CommitMenu implements MenuFiller {
    private static final Event2[][] MENU = {
            {ActionIds.checkout, ActionIds.branchAdd, ActionIds.branchAddTag},
            {ActionIds.merge, ActionIds.rebaseHeadTo, ActionIds.cherryPick, ActionIds.revert},
            {ActionIds.reset, ActionIds.editCommitMessage, ActionIds.squashCommits},
            {ActionIds.bisectGood, ActionIds.bisectBad},
            {ActionIds.copyCommitId, ActionIds.copyCommitMessage},
            {ActionIds.stdProviderOpenRefInBrowser}};

    @NotNull private final MenuContext context;
    @NotNull private final Supplier<Action2> revealAction;

    CommitMenu(@NotNull MenuContext context, @NotNull Supplier<Action2> revealAction) {
        this.context = context;
        this.revealAction = revealAction;
    }

    @Override
    public void fillMenu(@NotNull Menu menu, @Nullable Point location) {
        final ActionSink sink = new ActionSink(false, menu);
        final Action2 reveal = revealAction.get();
        if (reveal != null && reveal.isVisible()) {
            sink.add(reveal);
        }
        for (Event2[] group : MENU) {
            sink.addSeparator();
            for (Event2 id : group) {
                final Action2 action = context.getAction(id);
                if (action != null && action.isVisible()) {
                    sink.add(action);
                }
            }
        }
    }

    @Override
    public void dispose() {
    }
}
