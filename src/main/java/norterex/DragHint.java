package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The drag of commits out of a graph table: listens to the table's drag source and remembers the row the drag started
 * on, so the commit cell renderer can paint the drag hint on it while the drag lasts.
 */
final class DragHint implements DragListener {
    @NotNull
    private final Context owner;
    private boolean active;
    @Nullable
    private Object dragSource;

    DragHint(@NotNull Context owner) {
        this.owner = owner;
    }

    boolean isActive() {
        return active;
    }

    /** The row the drag started on (the table's first selected row then), null when no drag is going on. */
    @Nullable
    Object getDragSource() {
        return dragSource;
    }

    @Override
    public void onDragStarted(List data) {
        final List selected = owner.graphComponent.getSelectedRows();
        dragSource = selected.isEmpty() ? null : selected.getFirst();
        active = true;
        owner.dragActive = true;
        owner.updateGraph();
    }

    @Override
    public void onDragRejected() {
        finish();
    }

    @Override
    public void onDragFinished() {
        finish();
    }

    private void finish() {
        active = false;
        dragSource = null;
        owner.dragActive = false;
        owner.updateGraph();
    }
}
