package norterex;

import java.util.LinkedHashSet;
import java.util.Set;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.StandardActions;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The menus and actions of a standard window, made when its shell opens. It switches the window's panes to the
 * selected repository tab and hands the actions to the tabs' RepoControls.
 */
final class MenuBuilder {
    @NotNull
    private final StandardView view;
    @NotNull
    private final AppContext app;
    @NotNull
    private final StateProvider stateProvider;
    @NotNull
    private final SelectionManager selectionManager;
    @NotNull
    private final ViewLayout layout;
    @NotNull
    private final RepoTabManager repoTabs;
    private final Set<Action2> actions = new LinkedHashSet<>();
    // the controls of the tab the panes show, null while none is shown
    @Nullable
    private RepoControls active;
    @Nullable
    private PathChange shown;

    MenuBuilder(@NotNull StandardView view, @NotNull AppContext app, @NotNull StateProvider stateProvider,
                @NotNull SelectionManager selectionManager, @NotNull ViewLayout layout, @NotNull RepoTabManager repoTabs,
                @NotNull RepoService source, @NotNull StandardActions standardActions) {
        this.view = view;
        this.app = app;
        this.stateProvider = stateProvider;
        this.selectionManager = selectionManager;
        this.layout = layout;
        this.repoTabs = repoTabs;
    }

    /** The window's actions (their shortcuts come from the accelerator registry). */
    @NotNull
    Set<Action2> getActions() {
        return actions;
    }

    /** The registry the window's actions come from. */
    @NotNull
    ActionRegistry getRegistry() {
        return app.getActionRegistry();
    }

    /** Whether a tab of the window runs a command now. */
    @NotNull
    BusyState getBusyState() {
        return view.getBusyState();
    }

    /** Runs when the selection on the window's repository page changes: the actions follow it. */
    @NotNull
    Runnable getRefreshHandler() {
        return stateProvider::update;
    }

    /** Where the menus of the window's repository page find their actions. */
    @NotNull
    MenuContext getEventSource() {
        return id -> actions.stream().filter(action -> id.equals(action.getId())).findFirst().orElse(null);
    }

    /**
     * The repository tab bar's selection listener: shows the selected tab in the panes (activating its controls and
     * deactivating the previous tab's) or the repository page when no tab is selected. The window selects tabs itself
     * too (opening, closing) and then updates its view state: the panes follow that as well.
     */
    @NotNull
    Runnable createSelectionListener(@NotNull RepoService source) {
        final Runnable listener = () -> {
            final PathChange selected = view.tabBar.getSelectedRepository();
            if (!repoTabs.isOpen(selected)) {
                // repository was closed
                return;
            }
            shown = selected;
            if (active != null) {
                active.setActive(false);
                active = null;
            }
            final StackPanel panes = (StackPanel) selectionManager.getEmptyView().getParent();
            if (selected == null) {
                panes.show(selectionManager.getEmptyView());
                selectionManager.showEmptyView();
            } else {
                final Control root = layout.getRoot();
                panes.show(root);
                active = repoTabs.getControls(selected, true);
                active.setActive(true);
            }
            selectionManager.getToolbar().setEnabled(selected == null);
            view.updateTitle();
        };
        stateProvider.addListener(() -> {
            if (view.tabBar.getSelectedRepository() != shown) {
                listener.run();
            }
        });
        return listener;
    }
}
