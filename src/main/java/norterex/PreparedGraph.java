package norterex;

import java.util.List;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;

/**
 * What a GraphPreparer contributes to a graph build: a preferred node order and a transform of the
 * sorted nodes.
 */
public final class PreparedGraph {
    public static final PreparedGraph EMPTY = new PreparedGraph(List.of(), UnaryOperator.identity());

    @NotNull
    private final List nodeOrder;
    @NotNull
    private final UnaryOperator<List> transform;

    public PreparedGraph(@NotNull List nodeOrder, @NotNull UnaryOperator<List> transform) {
        this.nodeOrder = nodeOrder;
        this.transform = transform;
    }

    @NotNull
    public List getNodeOrder() {
        return nodeOrder;
    }

    @NotNull
    public UnaryOperator<List> getTransform() {
        return transform;
    }
}
