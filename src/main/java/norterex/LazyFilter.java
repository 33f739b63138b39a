package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A view filter asked for its menu only when it is shown, since the layout's filters are set after the panels. */
public final class LazyFilter implements ViewFilter {
    private final Supplier<Action> supplier;

    public LazyFilter(@NotNull Supplier<Action> supplier) {
        this.supplier = supplier;
    }

    @Nullable
    @Override
    public Action get() {
        return supplier.get();
    }
}
