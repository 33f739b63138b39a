package norterex;

import org.jetbrains.annotations.Nullable;

/** The reflog pane's selection as the mode selection reads it. */
public interface ReflogUi {
    @Nullable
    ReflogEntry getSelectedEntry();
}
