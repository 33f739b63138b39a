package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Where the shown tab's selection has its focus: the graph's focused rows (none or one), and the ref selected in the
 * refs pane (with its commit), which an action takes while the graph has no focused row.
 */
final class FocusState {
    private final int focusedRows;
    @Nullable
    private final RefItem ref;

    FocusState(@Nullable RepoEvent event) {
        focusedRows = event != null ? event.getCommitLog().getFocusedRows().size() : 0;
        final RefItem item = event != null ? event.getRefs().getSelectedItem() : null;
        ref = item != null && item.getCommitId() != null ? item : null;
    }

    boolean isNone() {
        return focusedRows == 0;
    }

    boolean isMultiple() {
        return focusedRows > 1;
    }

    @Nullable
    RefItem getRef() {
        return ref;
    }
}
