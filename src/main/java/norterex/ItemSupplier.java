package norterex;

import org.jetbrains.annotations.NotNull;

/** Hands out the current lines of a pane (on the UI thread). */
@FunctionalInterface
public interface ItemSupplier {
    @NotNull
    ItemList get();
}
