package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What one comparison of a changes model gave: the line blocks, their inner-line changes and the moves found. */
final class ComputedDiff {
    @NotNull
    private final CompareResult result;
    @Nullable
    private final ChangeList2 changeList;
    @NotNull
    private final ActionKind action;

    ComputedDiff(@NotNull CompareResult result, @Nullable ChangeList2 changeList, @NotNull ActionKind action) {
        this.result = result;
        this.changeList = changeList;
        this.action = action;
    }

    @NotNull
    CompareResult getResult() {
        return result;
    }

    @Nullable
    ChangeList2 getChangeList() {
        return changeList;
    }

    @NotNull
    ActionKind getAction() {
        return action;
    }
}
