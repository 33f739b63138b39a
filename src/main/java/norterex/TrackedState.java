/*
 * Holds a fixed snapshot of a tracked widget's selection: copies of its selected and tool items
 * plus an optional selection model and repository. The file and folder counts are worked out on
 * each call from the selected items.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A tracked widget's state: its selected and tool items, its selection model and repository. */
final class TrackedState {
    /**
     * Shared empty state with no model or repository, so both counts are 0.
     */
    static final TrackedState EMPTY = new TrackedState(Set.of(), Set.of(), null, null);

    @NotNull
    private final Set<?> selectedItems;
    @NotNull
    private final Set<?> toolItems;
    @Nullable
    private final SelectionModel model;
    @Nullable
    private final Repository5 repository;

    TrackedState(@NotNull Set<?> selectedItems, @NotNull Set<?> toolItems, @Nullable SelectionModel model, @Nullable Repository5 repository) {
        // Set.copyOf keeps later changes to the caller's sets out of this state, and it throws
        // NullPointerException on a null element.
        this.selectedItems = Set.copyOf(selectedItems);
        this.toolItems = Set.copyOf(toolItems);
        this.model = model;
        this.repository = repository;
    }

    /** The selected files (not folders). */
    int getFileCount() {
        return (int) selectedItems.stream().filter(item -> item instanceof PathEntry entry && !entry.isDirectory()).count();
    }

    /**
     * Counts only the PathEntry items that are directories; items of other types count as neither
     * files nor folders.
     */
    int getFolderCount() {
        return (int) selectedItems.stream().filter(item -> item instanceof PathEntry entry && entry.isDirectory()).count();
    }

    @Nullable
    SelectionModel getModel() {
        return model;
    }
}
