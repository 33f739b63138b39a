package norterex;

import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangeBlock;

/** The change block a line of a merge editor pane belongs to. */
public record LineMarker(@NotNull ChangeBlock block) {
    /** Whether the line is part of a change still to be solved. */
    public boolean hasChange() {
        return !block.getStatus().isResolved();
    }
}
