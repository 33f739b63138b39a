package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ref an entry stands for.
 */
public interface RefInfo {
    @Nullable
    CommitId getTargetKey();

    /** How the entry's ref label is drawn. */
    @NotNull
    default RefStyle getStyle() {
        return RefStyle.NORMAL;
    }
}
