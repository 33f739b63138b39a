package norterex;

import java.util.List;

public interface DragListener {
    @SuppressWarnings("EmptyMethod")
    void onDragStart();

    @SuppressWarnings("EmptyMethod")
    void onDragData(List data);

    @SuppressWarnings("EmptyMethod")
    void onDragFinished();
}
