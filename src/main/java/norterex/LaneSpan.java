package norterex;

import java.util.List;

/**
 * The nodes an edge passes while it runs in a lane.
 */
public final class LaneSpan {
    final Lane lane;
    final List nodes;

    LaneSpan(Lane lane, List nodes) {
        this.lane = lane;
        this.nodes = nodes;
    }
}
