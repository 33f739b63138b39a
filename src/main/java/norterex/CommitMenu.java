package norterex;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.norterex.ActionIds;

/**
 * The graph's context menu for its selected commits: the ContextMenuBuilder's table with the graph's own
 * items, each the window's action for its id found through the menu context, shown when it is for the selection.
 */
final class CommitMenu implements MenuFiller {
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
            sink.addSeparator();
        }
        // the actions find the selected commits themselves
        final ContextMenuItems items = new ContextMenuItems();
        new GraphMenuBuilder().buildMenu(null, items);
        items.fill(sink, context);
    }

    @Override
    public void dispose() {
    }

    // the graph's items beyond the common table: edits of the selected commits, bisect marks, agent runs, the hosting provider's page
    private static final class GraphMenuBuilder extends ContextMenuBuilder {
        GraphMenuBuilder() {
            super(true);
        }

        @Override
        protected void addSelectionItems(@Nullable List selection, @NotNull ContextMenuItems menu) {
            menu.add(ActionIds.cherryPick);
            menu.add(ActionIds.revert);
            menu.add(ActionIds.editCommitMessage);
            menu.add(ActionIds.squashCommits);
        }

        @Override
        protected void addExtraItems(@Nullable List selection, @NotNull ContextMenuItems menu) {
            menu.addSeparator();
            menu.add(ActionIds.bisectGood);
            menu.add(ActionIds.bisectBad);
            // the agents' Run actions (AgentPanelController registers them under these ids), enabled for enabled agents
            menu.addSeparator();
            for (Identified agent : List.of(CodexAgent.INSTANCE, ClaudeAgent.INSTANCE, DummyAiAgent.instance)) {
                menu.add(AgentRunRegistry.keyFor(agent));
            }
        }

        @Override
        protected void addProviderItems(@NotNull ContextMenuItems menu) {
            menu.add(ActionIds.stdProviderOpenRefInBrowser);
        }
    }
}
