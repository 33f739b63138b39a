package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The node states of a {@link ChangeTracker} by commit; putting null removes a commit's state.
 */
final class StateStore {
    private final Map<CommitId, TrackedNodeState> states;

    StateStore(int capacity) {
        this.states = new HashMap<>(capacity);
    }

    @Nullable
    TrackedNodeState get(@NotNull CommitId node) {
        return states.get(node);
    }

    void put(@NotNull CommitId node, @Nullable TrackedNodeState state) {
        if (state == null) {
            states.remove(node);
        } else {
            states.put(node, state);
        }
    }
}
