package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The line blocks a comparison found, with the options it ran with; no blocks when the contents could not be compared. */
public final class CompareResult {
    @Nullable
    private final List blocks;
    @NotNull
    private final CompareOptions options;

    public CompareResult(@Nullable List blocks, @NotNull CompareOptions options) {
        this.blocks = blocks;
        this.options = options;
    }

    @Nullable
    public List getBlocks() {
        return blocks;
    }

    @Override
    public String toString() {
        return "blocks=" + blocks + ";options=(" + options + ")";
    }
}
