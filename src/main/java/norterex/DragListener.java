/*
 * Drag lifecycle callbacks; TableDragSource calls onDragFinished when it was given a listener.
 */
package norterex;

import java.util.List;

public interface DragListener {
    @SuppressWarnings("EmptyMethod")
    void onDragRejected();

    @SuppressWarnings("EmptyMethod")
    void onDragStarted(List data);

    @SuppressWarnings("EmptyMethod")
    void onDragFinished();
}
