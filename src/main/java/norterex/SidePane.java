package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** One side of the side-by-side pane as its moved-block overlay sees it: the host that switches the side, the side's own area in it and the side's text view. */
final class SidePane {
    @NotNull private final LayoutHost layout;
    @NotNull private final Composite control;
    @NotNull private final DiffTextView view;

    SidePane(@NotNull LayoutHost layout, @NotNull Composite control, @NotNull DiffTextView view) {
        this.layout = layout;
        this.control = control;
        this.view = view;
    }

    @NotNull
    LayoutHost getLayout() {
        return layout;
    }

    @NotNull
    Composite getControl() {
        return control;
    }

    @NotNull
    DiffTextView getView() {
        return view;
    }
}
