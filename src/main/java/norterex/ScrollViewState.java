package norterex;

import org.jetbrains.annotations.Nullable;

/** What a view shows of its list: the selection and how far it is scrolled (in rows). */
public interface ScrollViewState {
    @Nullable
    SelectionState getSelection();

    int getScrollOffset();
}
