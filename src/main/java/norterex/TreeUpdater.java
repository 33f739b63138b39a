package norterex;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Fills a table of files: the files that pass the pane's filters, and those shown only because the search matched. */
final class TreeUpdater {
    private TreeUpdater() {
    }

    static void update(@NotNull List visible, @NotNull Set additional, boolean flat, @NotNull TableView view) {
        view.setInput(visible, additional);
    }
}
