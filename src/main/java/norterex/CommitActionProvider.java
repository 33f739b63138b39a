package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A background AI worker of a repository tab (commit annotation, stash rewording), registered with the tab's
 * ExecutionContext.
 */
public interface CommitActionProvider {
    /** The tab's state after its selection changed (null: no repository shown); the worker starts the work it finds. */
    void initiate(@Nullable RevealTarget state);
}
