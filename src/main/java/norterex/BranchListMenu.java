/*
 * Builds the branch list's context menu as a BranchMenuBuilder whose handler adds the window's
 * branch actions only while the state provider's current event passes the menu's scope. The node
 * itself answers the builder's questions: the repository is the one of that current event, and the
 * selection is the panel's selected items.
 */
package norterex;

import java.util.List;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The branch list's context menu: the BranchMenuBuilder made for the list's repository and its selected
 * branches, filled with the window's branch actions (MenuBuilder's branches menu) while the window shows that repository.
 */
final class BranchListMenu implements MenuNode {
    @NotNull
    private final StateProvider stateProvider;
    @NotNull
    private final BranchListPanel panel;

    private BranchListMenu(@NotNull StateProvider stateProvider, @NotNull BranchListPanel panel) {
        this.stateProvider = stateProvider;
        this.panel = panel;
    }

    @NotNull
    static Action create(@NotNull AppContext app, @NotNull MenuBuilder menuBuilder, @NotNull StateProvider stateProvider,
                         @NotNull BranchListPanel panel, @NotNull GitContext context) {
        final BranchListMenu node = new BranchListMenu(stateProvider, panel);
        final Action actions = menuBuilder.getBranchesMenu();
        // The event is read when the menu is built, so with no current event, or one the scope
        // rejects, the menu gets none of the window's branch actions.
        final BranchMenuHandler handler = (scope, selection, menu, source) -> {
            final RepoEvent event = stateProvider.getEvent();
            if (event != null && scope.test(event)) {
                actions.fillMenu(menu);
            }
        };
        final NamedViewOwner owner = new NamedViewOwner(() -> "branches", handler, app);
        return new BranchMenuBuilder(owner, true, node, app.getToolConfig(), context, app.getActionRegistry(), new GitMergeHandler(app), node);
    }

    @Nullable
    @Override
    public ConversationRef getConversation() {
        final RepoEvent event = stateProvider.getEvent();
        return event != null ? event.getRepository() : null;
    }

    @NotNull
    @Override
    public List<?> getSelection() {
        // Copied so the menu keeps the selection as it was when asked, even if the model's list
        // changes later.
        return List.copyOf(panel.getModel().getSelectedItems());
    }
}
