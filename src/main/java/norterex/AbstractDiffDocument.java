package norterex;

import org.jetbrains.annotations.NotNull;

/** A compare document's line marker that is linked to the block its line belongs to. */
abstract class AbstractDiffDocument extends DocumentMarker {
    @NotNull
    private LinkedSide link;

    protected AbstractDiffDocument(@NotNull LinkedSide link) {
        this.link = link;
    }

    void setLink(@NotNull LinkedSide link) {
        this.link = link;
    }
}
