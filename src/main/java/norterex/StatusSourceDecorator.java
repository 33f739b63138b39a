package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Receives each status a CI client finds for a commit, with the client it came from, to add it to the load's statuses. */
interface StatusSourceDecorator {
    void decorate(@NotNull CommitId commitId, @NotNull List statuses, @NotNull Object status, @NotNull StatusClient source);
}
