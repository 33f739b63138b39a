/*
 * Holds a finished graph: a sequence of node ids, an order per id, and up to two directly stored
 * children per id plus a list of further children, together with a key lookup map. forEachNode
 * walks the ids in stored sequence and hands each one a lazy EdgeIterable. That iterable reads the
 * child maps only when it is iterated and stops as soon as the visitor returns false.
 */
package norterex;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class GraphSnapshot {
    /**
     * Has no ids, so forEachNode visits nothing.
     */
    public static final GraphSnapshot EMPTY = new GraphSnapshot(new int[0], Collections.emptyMap(), new IntMap(0), new IntMap(0), new IntMap(0), new IntMap(0));
    private final int[] ids;
    private final Map keyToOrder;
    private final IntMap orders;
    private final IntMap firsts;
    private final IntMap seconds;
    private final IntMap others;

    GraphSnapshot(int[] ids, Map keyToOrder, IntMap orders, IntMap firsts, IntMap seconds, IntMap otherChildren) {
        this.ids = ids;
        this.keyToOrder = keyToOrder;
        this.orders = orders;
        this.firsts = firsts;
        this.seconds = seconds;
        this.others = otherChildren;
    }

    public boolean hasOrder(int id) {
        return this.orders.get(id) != null;
    }

    /**
     * When built by GraphBuilder.build this map holds the id passed to addNode for each key, and
     * keys outside both of the builder's sets give null.
     */
    public Integer getOrderOfKey(CommitId key) {
        return (Integer) this.keyToOrder.get(key);
    }

    public int orderOf(int id) {
        // An id with no order reaches Check.notNull with null; hasOrder lets a caller test first.
        return Check.notNull((Integer) this.orders.get(id)).intValue();
    }

    public void forEachNode(EdgeConsumer consumer) {
        for (int id : this.ids) {
            consumer.consume(id, this.edgesOf(id));
        }
    }

    // Visits the first, second and remaining children in order until the visitor returns false.
    @NotNull
    public EdgeIterable edgesOf(int id) {
        EdgeIterable iterable = visitor -> {
            // The second child is read only when a first exists, and the extra list only when a
            // second exists, matching the fill order in GraphBuilder.addChild.
            Integer first = (Integer) this.firsts.get(id);
            if (first == null) {
                return;
            }
            if (!visitor.consume(first.intValue())) {
                return;
            }
            Integer second = (Integer) this.seconds.get(id);
            if (second == null) {
                return;
            }
            if (!visitor.consume(second.intValue())) {
                return;
            }
            List list = (List) this.others.get(id);
            if (list == null) {
                return;
            }
            for (Integer child : (List<Integer>) list) {
                if (!visitor.consume(child.intValue())) {
                    return;
                }
            }
        };
        return iterable;
    }
}
