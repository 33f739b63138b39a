package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A view whose selection and scroll position are read through its current layout. */
public interface ViewStateSource {
    @NotNull
    Layout getLayout();

    /** The layout a view shows now: its selection and the first row it shows. */
    interface Layout {
        @Nullable
        SelectionState getSelection();

        int getScroll();
    }
}
