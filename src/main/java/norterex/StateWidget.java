package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** A widget whose state a StateTracker follows: what it has selected, its tool items, its selection model, its repository. */
interface StateWidget {
    boolean isDisposed();

    void addChangeListener(@NotNull Runnable listener);

    /** Puts the selected items and the tool items into the sets, and the widget's repository into the holder. */
    void collectState(@NotNull Set selectedItems, @NotNull Set toolItems, @NotNull LazyRef<Repository5> repository);

    @NotNull
    SelectionModel getContext();
}
