package norterex;

import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/** Fills a view's context menu with the window's actions for the panel, while the window shows the menu's repository. */
interface BranchMenuHandler {
    void buildMenu(@NotNull Predicate<RepoEvent> scope, @NotNull List<?> selection, @NotNull ActionSink menu, @NotNull PanelSource panel);
}
