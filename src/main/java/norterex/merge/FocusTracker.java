package norterex.merge;

import org.jetbrains.annotations.Nullable;

import norterex.DiffDocument;

/** Knows which pane of the merge editor had the focus last. */
public interface FocusTracker {
    @Nullable
    DiffDocument getFocused();
}
