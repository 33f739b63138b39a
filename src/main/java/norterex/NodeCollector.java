package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class NodeCollector {
	public static List collectNodes(List list, RowSizes rows, RowOffsets offsets, Set nodes, @Nullable NodeFilter filter) {
		NodeSetAccessor accessor = new NodeSetAccessor(nodes);
		GraphWalker visitor = new GraphWalker(accessor, offsets, rows, filter);
		NodeAccumulator collector = new NodeAccumulator(accessor);
		collector.addNodes(new ArrayList(list));
		visitor.walk(collector);
		return new ArrayList(collector.getNodes());
	}
}
