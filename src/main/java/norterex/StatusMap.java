/*
 * Groups CI statuses by ref, keeping refs in the order they were first put and each ref's statuses
 * in put order.
 */
package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** The CI statuses a load found, per ref. */
final class StatusMap {
    private final Map<BranchRef2, List<CommitStatus>> statuses = new LinkedHashMap<>();

    @NotNull
    static StatusMap create() {
        return new StatusMap();
    }

    private StatusMap() {
    }

    void put(@NotNull BranchRef2 ref, @NotNull CommitStatus status) {
        // A new ref gets a fresh list. A status put twice is added twice, not merged.
        statuses.computeIfAbsent(ref, k -> new ArrayList<>()).add(status);
    }

    @NotNull
    Map<BranchRef2, List<CommitStatus>> asMap() {
        return statuses;
    }
}
