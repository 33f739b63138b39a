package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.Nullable;

/** The filter field a sidebar view shows with it, if any. */
@FunctionalInterface
public interface ViewFilter {
    ViewFilter NONE = () -> null;

    @Nullable
    Control get();
}
