package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Collects the lanes of a log (range, branches, edges between branches) and builds its LaneModel. */
public final class LaneModelBuilder {
    @NotNull
    private final Set roots;
    @NotNull
    private final Set tags;
    private int start;
    private int end;
    private final Map<Integer, CommitId> tips = new LinkedHashMap<>();
    private final List<int[]> edges = new ArrayList<>();

    public LaneModelBuilder(@NotNull Set roots, @NotNull Set tags) {
        this.roots = Set.copyOf(roots);
        this.tags = Set.copyOf(tags);
    }

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public void addBranch(int index, @NotNull CommitId tip) {
        tips.put(index, tip);
    }

    /** An edge from one branch to another; an edge of a branch to itself is none. */
    public void addEdge(int from, int to) {
        if (from == to) {
            return;
        }
        for (int[] edge : edges) {
            if (edge[0] == from && edge[1] == to) {
                return;
            }
        }
        edges.add(new int[]{from, to});
    }

    @NotNull
    public LaneModel build() {
        return new LaneModel(roots, tags, start, end, Map.copyOf(tips), List.copyOf(edges));
    }
}
