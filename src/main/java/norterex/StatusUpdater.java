package norterex;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The status line in the header of a standard window's bottom pane, refreshed when the view state or the preferences
 * change. Nothing in the code says what it shows, so the status is empty.
 */
final class StatusUpdater {
    @NotNull
    private final PaneHeader pane;
    @Nullable
    private Label label;

    StatusUpdater(@NotNull ActionRegistry registry, @Nullable Path startPath, @Nullable Path endPath,
                  @NotNull PaneHeader pane) {
        this.pane = pane;
    }

    void start() {
        label = new Label(pane, SWT.NONE);
        refresh();
    }

    void refresh() {
        if (label == null || label.isDisposed()) {
            return;
        }
        label.setText("");
        pane.layout();
    }

    @NotNull
    StateChangeListener createListener(@NotNull StateProvider stateProvider) {
        return this::refresh;
    }
}
