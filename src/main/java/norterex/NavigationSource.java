package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the change navigators (HunkNavigator, FileNavigator, CombinedNavigator) step through: the rows list (main
 * selection) and the active and inactive side's lists of changes, whichever of them has the focus, and the actions that
 * show a change from there.
 */
abstract class NavigationSource {
    /** A list the navigators step in: whether it has the focus, and its selected index. */
    interface Selection {
        boolean isFocused();

        int getIndex();
    }

    @NotNull final Selection mainSelection;
    @NotNull final Selection activeSelection;
    @NotNull final Selection inactiveSelection;

    protected NavigationSource(@NotNull Selection mainSelection, @NotNull Selection activeSelection, @NotNull Selection inactiveSelection) {
        this.mainSelection = mainSelection;
        this.activeSelection = activeSelection;
        this.inactiveSelection = inactiveSelection;
    }

    // the action that shows a change from the focused list; null when there is none in that direction
    @Nullable
    abstract Runnable findFirstAction(boolean files);

    @Nullable
    abstract Runnable findLastAction(boolean hunks);

    @Nullable
    abstract Runnable findRowAction(int index, boolean forward, boolean wrap);

    @Nullable
    abstract Runnable findPrimaryAction(int index, boolean forward);

    @Nullable
    abstract Runnable findSecondaryAction(int index, boolean forward);
}
