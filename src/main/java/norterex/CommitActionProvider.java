package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A background AI worker of a repository tab (commit annotation, stash rewording), registered with the tab's
 * ExecutionContext.
 */
public interface CommitActionProvider {
    /** Counts the worker in the usage counters, under {@code prefix} and its own key, while it is active. */
    void describeState(@NotNull ActionList2 actions, @NotNull String prefix);

    /** Adds the worker's actions to the context menu being filled. */
    void handleEvent(@NotNull ActionSink sink);
}
