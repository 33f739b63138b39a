/*
 * Listener type that LogPanel.addRowListener hands to the view model's drag-and-drop setup; accept
 * gives a boolean verdict, and onSelectionChanged takes the same arguments.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RowSelectionListener extends Listener {
    boolean accept(@NotNull List first, @NotNull List second, @NotNull CommitEntry entry, boolean flag);

    void onSelectionChanged(@NotNull List first, @NotNull List second, @NotNull CommitEntry entry, boolean flag);
}
