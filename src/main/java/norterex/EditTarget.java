package norterex;

import org.jetbrains.annotations.Nullable;

/** Where an edit action looks for its commit: the commit selected now, null without one. */
public interface EditTarget {
    @Nullable
    CommitContext getContext();
}
