package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The view that named panel tasks and menus belong to: its panel, the handler that fills its context menus with the
 * window's actions (none: the menus stay empty) and the program it runs in.
 */
class NamedViewOwner {
    @NotNull
    final PanelSource panelSource;
    @Nullable
    final BranchMenuHandler menuHandler;
    @Nullable
    final AppContext host;

    NamedViewOwner(@NotNull PanelSource panelSource) {
        this(panelSource, null, null);
    }

    NamedViewOwner(@NotNull PanelSource panelSource, @Nullable BranchMenuHandler menuHandler, @Nullable AppContext host) {
        this.panelSource = panelSource;
        this.menuHandler = menuHandler;
        this.host = host;
    }
}
