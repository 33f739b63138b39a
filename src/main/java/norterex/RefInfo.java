package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ref an entry stands for.
 */
public interface RefInfo {
    @Nullable
    CommitId getTargetKey();

    /** The pull request the entry stands for (HistoryPanel.getViewState); a commit or branch entry has none. */
    @Nullable
    default Object getRef() {
        return null;
    }

    /** How the entry's ref label is drawn. */
    @NotNull
    default RefStyle getStyle() {
        return RefStyle.NORMAL;
    }
}
