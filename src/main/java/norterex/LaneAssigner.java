package norterex;

/**
 * Strategy for placing lanes; the default is the layout's own placement.
 */
public interface LaneAssigner {
    LaneAssigner DEFAULT = new LaneAssigner() {
    };
}
