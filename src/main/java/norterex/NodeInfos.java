package norterex;

/**
 * Layout details of a graph node. The nesting depth is Integer.MAX_VALUE when it does not apply.
 */
public final class NodeInfos {
    static final NodeInfos NONE = new NodeInfos(Integer.MAX_VALUE);

    private final int nestingDepth;

    NodeInfos(int nestingDepth) {
        this.nestingDepth = nestingDepth;
    }

    public int getNestingDepth() {
        return nestingDepth;
    }
}
