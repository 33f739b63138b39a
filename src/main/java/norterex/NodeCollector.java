/*
 * collectNodes wraps the node set in one accessor shared by a graph walker and an accumulator. It
 * seeds the accumulator with a copy of the list, walks, and returns a copy of the gathered nodes.
 * Instances separately keep consumed nodes in insertion order.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class NodeCollector {
	private final List<GraphNode> nodes = new ArrayList<>();

	public static List collectNodes(List list, RowSizes rows, LayoutSpec offsets, Set nodes, @Nullable DebugSink filter) {
		NodeSetAccessor accessor = new NodeSetAccessor(nodes);
		GraphWalker visitor = new GraphWalker(accessor, offsets, rows, filter);
		NodeAccumulator collector = new NodeAccumulator(accessor);
		collector.addNodes(new ArrayList(list));
		visitor.walk(collector);
		return new ArrayList(collector.getNodes());
	}

	/**
	 * Adds a node to the collected nodes, which keep the order they were added in.
	 */
	public void consume(GraphNode node) {
		nodes.add(node);
	}

	public List getNodes() {
		return nodes;
	}
}
