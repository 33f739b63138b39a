package norterex;

import java.util.List;

import org.eclipse.swt.dnd.Transfer;
import org.jetbrains.annotations.NotNull;

// Helper to encapsulate creation of transfer data.
public interface DragTransferHandler {
    @NotNull
    Transfer createTransfer();

    @NotNull
    Object createDragData(@NotNull final List items);
}
