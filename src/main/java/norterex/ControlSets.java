package norterex;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Sets of a view's controls (those that take the focus, those that belong to it). */
public final class ControlSets {
    private ControlSets() {
    }

    /** The controls that are there (not null, not disposed). */
    @NotNull
    public static Set<Control> of(@Nullable Control first, @NotNull Control... more) {
        final Set<Control> controls = new LinkedHashSet<>();
        if (first != null && !first.isDisposed()) {
            controls.add(first);
        }
        for (Control control : more) {
            if (control != null && !control.isDisposed()) {
                controls.add(control);
            }
        }
        return controls;
    }
}
