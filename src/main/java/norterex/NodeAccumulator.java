package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the candidate nodes of a layout in row order and collects those that get a row.
 */
final class NodeAccumulator {
    @NotNull
    private final NodeSetAccessor accessor;
    private final List<CommitEntry> candidates = new ArrayList<>();
    private final List<CommitEntry> nodes = new ArrayList<>();

    NodeAccumulator(@NotNull NodeSetAccessor accessor) {
        this.accessor = accessor;
    }

    void addNodes(@NotNull List list) {
        candidates.addAll(list);
    }

    @NotNull
    List<CommitEntry> getCandidates() {
        return candidates;
    }

    void accept(@NotNull CommitEntry node) {
        accessor.add(node);
        nodes.add(node);
    }

    @NotNull
    List getNodes() {
        return nodes;
    }
}
