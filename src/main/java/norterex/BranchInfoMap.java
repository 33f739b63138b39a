/*
 * Builds an immutable map from each ref of a log's data to its status, taken from a loosely typed
 * map; a lookup answers NONE for any ref outside that data.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** The state of each ref of a log's data. */
public final class BranchInfoMap {
    @NotNull
    private final Map<BranchRef2, BranchStatus> states;

    private BranchInfoMap(@NotNull Map<BranchRef2, BranchStatus> states) {
        this.states = Map.copyOf(states);
    }

    @NotNull
    public static BranchInfoMap of(@NotNull LogData logData, @NotNull Map states) {
        java.util.HashMap<BranchRef2, BranchStatus> map = new java.util.HashMap<>();
        for (BranchRef2 ref : logData.getRefs()) {
            Object state = states.get(ref);
            // A missing entry, or one that isn't a BranchStatus, becomes DEFAULT, so every ref of
            // the log gets a state.
            map.put(ref, state instanceof BranchStatus status ? status : BranchStatus.DEFAULT);
        }
        return new BranchInfoMap(map);
    }

    @NotNull
    public BranchStatus getStatus(@NotNull BranchRef2 ref) {
        return states.getOrDefault(ref, BranchStatus.NONE);
    }
}
