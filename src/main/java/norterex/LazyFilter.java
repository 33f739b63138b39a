package norterex;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A view filter asked for its field only when it is shown, since the layout's filters are set after the panels. */
public final class LazyFilter implements ViewFilter {
    private final Supplier<Control> supplier;

    public LazyFilter(@NotNull Supplier<Control> supplier) {
        this.supplier = supplier;
    }

    @Nullable
    @Override
    public Control get() {
        return supplier.get();
    }
}
