package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Decides whether dragged items may be dropped onto a table, and drops them. */
public interface DropPolicy {
    boolean canDrop(@NotNull List items);

    void drop(@NotNull List items);
}
