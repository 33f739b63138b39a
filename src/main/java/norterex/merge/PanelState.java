package norterex.merge;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a merge panel shows for one file: the change blocks and their lines in each pane, whether each pane marks them,
 * and each pane's language (its name, null: none). (The changes form's panel state is another thing.)
 */
public record PanelState(@NotNull LineMapping getLeftChanges, @NotNull LineMapping getMergeChanges, @NotNull LineMapping getRightChanges,
                         boolean isLeftHighlighted, boolean isMergeHighlighted, boolean isRightHighlighted,
                         @Nullable String getLeftState, @Nullable String getMergeState, @Nullable String getRightState) {
}
