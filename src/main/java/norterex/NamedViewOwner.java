package norterex;

import org.jetbrains.annotations.NotNull;

/** The view that named panel tasks and menus belong to: its panel. */
class NamedViewOwner {
    @NotNull
    final PanelSource panelSource;

    NamedViewOwner(@NotNull PanelSource panelSource) {
        this.panelSource = panelSource;
    }
}
