package norterex;

import org.jetbrains.annotations.NotNull;

import norterex.merge.HighlightMode;

/** What a merge editor pane shows at one moment: its lines and whether its changes are marked. */
public record PaneContent(@NotNull String[] getLines, @NotNull HighlightMode getHighlightMode) {
}
