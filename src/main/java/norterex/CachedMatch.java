/*
 * Holds one compared file pair: its paths, the computed contents, the comparison they came from
 * and a weight. It serves as a move-match source whose options are the contents and whose side
 * descriptions are the paths.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A related file pair compared for cross-file moves, kept in the {@link MoveDetectionCache}. */
public final class CachedMatch implements MoveMatchSource {
    @Nullable
    private final RelativePath leftKey;
    @Nullable
    private final RelativePath rightKey;
    @NotNull
    private final FileContents2 contents;
    @NotNull
    private final BlobComparison state;
    private final long weight;

    public CachedMatch(@Nullable RelativePath leftKey, @Nullable RelativePath rightKey, @NotNull FileContents2 contents,
                       @NotNull BlobComparison state, long weight) {
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.contents = contents;
        this.state = state;
        this.weight = weight;
    }

    @Nullable
    public RelativePath leftKey() {
        return leftKey;
    }

    @Nullable
    public RelativePath rightKey() {
        return rightKey;
    }

    @NotNull
    public FileContents2 getContents() {
        return contents;
    }

    /** The input the contents were computed from. */
    @NotNull
    public BlobComparison getState() {
        return state;
    }

    public long getWeight() {
        return weight;
    }

    @NotNull
    @Override
    public FileContents2 getOptions() {
        // The contents also serve as the options the move-match source is asked for.
        return contents;
    }

    /** The path of the side's file. */
    @NotNull
    @Override
    public String describe(@NotNull Side2 side) {
        // Either key may be null; that side is then described by an empty string.
        RelativePath path = side.isLeft() ? leftKey : rightKey;
        return path != null ? path.toString() : "";
    }
}
