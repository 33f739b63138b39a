package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A log view's item filter (LogViewController.bindFilter): unless its executor shows all items, keeps those the spec matches; the decorator adds to the rows kept. */
public final class RefItemFilter {
    @NotNull
    private final FilterExecutor executor;
    @NotNull
    private final FilterSpec spec;
    @NotNull
    private final RowDecorator decorator;

    public RefItemFilter(@NotNull FilterExecutor executor, @NotNull FilterSpec spec, @NotNull RowDecorator decorator) {
        this.executor = executor;
        this.spec = spec;
        this.decorator = decorator;
    }

    @NotNull
    public List apply(@NotNull List items) {
        if (executor.showsAll()) {
            return items;
        }
        final List kept = new ArrayList();
        for (Object item : items) {
            if (spec.matches(item)) {
                kept.add(item);
            }
        }
        return kept;
    }

    @NotNull
    public RowDecorator getDecorator() {
        return decorator;
    }
}
