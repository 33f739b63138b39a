package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The repository tabs of a standard window: each tab's paths and how it was opened, and the RepoControls that fill
 * the window's panes for it, made when the tab is first shown.
 */
final class RepoTabManager {
    @NotNull
    private final AppContext app;
    @NotNull
    private final StandardView view;
    @NotNull
    private final ProgressContext progress;
    @NotNull
    private final ConnectorColors connectorColors;
    @NotNull
    private final ColorLookup colorLookup;
    @NotNull
    private final RepoService repoService;
    @NotNull
    private final RepoScope scope;
    @NotNull
    private final NotificationIcon toolbarActions;
    // the tabs in the order they were made, with how each was opened (null: a plain open)
    private final Map<PathChange, OpenKind> tabs = new LinkedHashMap<>();
    private final Map<PathChange, RepoControls> controls = new HashMap<>();
    private ViewLayout layout;
    private StateProvider stateProvider;
    private MenuBuilder menuBuilder;
    private ShellPaneLayout layoutHolder;

    RepoTabManager(@NotNull AppContext app, @NotNull StandardView view, @NotNull ProgressContext progress,
                   @NotNull ConnectorColors connectorColors, @NotNull ColorLookup colorLookup,
                   @NotNull RepoService repoService, @NotNull RepoScope scope, @NotNull NotificationIcon toolbarActions) {
        this.app = app;
        this.view = view;
        this.progress = progress;
        this.connectorColors = connectorColors;
        this.colorLookup = colorLookup;
        this.repoService = repoService;
        this.scope = scope;
        this.toolbarActions = toolbarActions;
    }

    /** Hands over the window's parts the RepoControls are made with; until then no tab gets its controls. */
    void attach(@NotNull ViewLayout layout, @NotNull StateProvider stateProvider, @NotNull MenuBuilder menuBuilder,
                @NotNull ShellPaneLayout layoutHolder) {
        this.layout = layout;
        this.stateProvider = stateProvider;
        this.menuBuilder = menuBuilder;
        this.layoutHolder = layoutHolder;
    }

    /** A new tab for the repository at {@code source}, opened from the one at {@code target} (the same if not). */
    @NotNull
    PathChange create(@NotNull Path source, @NotNull Path target, @Nullable OpenKind openKind) {
        final PathChange tab = new PathChange(source, target);
        tabs.put(tab, openKind);
        return tab;
    }

    @Nullable
    PathChange findByPath(@NotNull Path path) {
        for (PathChange tab : tabs.keySet()) {
            if (Objects.equals(tab.getSource(), path)) {
                return tab;
            }
        }
        return null;
    }

    @NotNull
    Set<PathChange> getAll() {
        return Set.copyOf(tabs.keySet());
    }

    /** Whether the tab is still one of the window's; no tab (null) counts as open. */
    boolean isOpen(@Nullable PathChange tab) {
        return tab == null || tabs.containsKey(tab);
    }

    /** The tab's controls; made now if {@code create}, else null while the tab was never shown. */
    @Nullable
    RepoControls getControls(@NotNull PathChange tab, boolean create) {
        RepoControls result = controls.get(tab);
        if (result == null && create) {
            Check.check(tabs.containsKey(tab) && layout != null);
            result = new RepoControls(tab, tabs.get(tab), layout, app, view, stateProvider, menuBuilder,
                                      app.getWorktreeManager(), scope, repoService, connectorColors, colorLookup,
                                      app.getCommitLoader(), app.getCiService(), toolbarActions);
            controls.put(tab, result);
        }
        return result;
    }

    void forEachControls(@NotNull Consumer<RepoControls> action) {
        List.copyOf(controls.values()).forEach(action);
    }

    /** Whether the tab may be closed now: its controls run no command. */
    boolean canClose(@NotNull PathChange tab) {
        final RepoControls tabControls = controls.get(tab);
        return tabControls == null || tabControls.getActionHandler().isIdle();
    }

    boolean isClosable(@NotNull PathChange tab) {
        return canClose(tab);
    }

    /** Drops the tab and closes its controls. */
    void remove(@NotNull PathChange tab) {
        tabs.remove(tab);
        final RepoControls tabControls = controls.remove(tab);
        if (tabControls != null) {
            tabControls.close();
        }
    }
}
