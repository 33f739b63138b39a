package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The selection of a refs pane (branch list, refs tree) as the mode selection reads it. */
public interface SelectionUi {
    /** The focused ref item, or null. */
    @Nullable
    RefItem getSelectedItem();

    /** The selected ref items. */
    @NotNull
    Set getSelectedItems();
}
