package norterex;

import org.jetbrains.annotations.NotNull;

/** Told when the panes of a compare view moved together (caret or change), to update what depends on the current change. */
@FunctionalInterface
public interface GroupListener {
    void notifyGroupChanged(@NotNull CompareController controller);
}
