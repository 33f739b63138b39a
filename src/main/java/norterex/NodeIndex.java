/*
 * Compact index over a list of commit entries within one graph snapshot. build finds the smallest
 * and largest snapshot order among the entries and the nets they connect to, then places each
 * entry in an array slot given by its order minus that minimum. The nets of each slot are stored
 * as local slot indexes. Net and reverse slots share one encoding, which forEachIn and countIn
 * read. Reverse slots start empty and change only through addIndex and removeIndex.
 */
package norterex;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class NodeIndex {
    /**
     * A slot stays null when its order belongs only to a net and not to a listed entry.
     */
    private final CommitEntry[] nodes;
    // each slot holds null, a single Integer or a List of Integers
    private final Object[] netIndexes;
    private final Object[] reverseIndexes;
    @Nullable
    private final CommitEntry parent;

    public static NodeIndex build(@NotNull List list, @NotNull GraphSnapshot graphSnapshot, @Nullable CommitEntry parent) {
        if (list == null) {
            reportNull(0);
        }
        if (graphSnapshot == null) {
            reportNull(1);
        }
        // The early return keeps the untouched MAX/MIN sentinels out of the size calculation.
        if (list.isEmpty()) {
            return new NodeIndex(new CommitEntry[0], new Object[0], new Object[0], parent);
        }
        // Counters are used because the lambda below cannot assign to local variables.
        Counter minCounter = new Counter(Integer.MAX_VALUE);
        Counter maxCounter = new Counter(Integer.MIN_VALUE);
        for (CommitEntry entry : (List<CommitEntry>) list) {
            int order = graphSnapshot.orderOf(entry.getFlags());
            maxCounter.set(Math.max(maxCounter.get(), order));
            minCounter.set(Math.min(minCounter.get(), order));
            ((List<Integer>) NodeIndex.collectNets(graphSnapshot, entry)).forEach(integer -> {
                int netOrder = graphSnapshot.orderOf(integer);
                maxCounter.set(Math.max(maxCounter.get(), netOrder));
                minCounter.set(Math.min(minCounter.get(), netOrder));
            });
        }
        int minIndex = minCounter.get();
        int maxIndex = maxCounter.get();
        // Example: orders 7, 9 and 12 give min 7, max 12, count 6, and the entry of order 9 goes
        // to slot 2.
        int count = maxIndex - minIndex + 1;
        CommitEntry[] entries = new CommitEntry[count];
        Object[] nets = new Object[count];
        BitSet bitSet = new BitSet(count);
        for (CommitEntry entry : (List<CommitEntry>) list) {
            int localIndex = NodeIndex.toLocalIndex(entry.getFlags(), minIndex, maxIndex, graphSnapshot);
            // Each entry must have its own slot; two entries with the same order fail this check.
            Check.check(entries[localIndex] == null);
            entries[localIndex] = entry;
            nets[localIndex] = NodeIndex.mapIndexes(NodeIndex.collectNets(graphSnapshot, entry), graphSnapshot, minIndex, maxIndex);
            NodeIndex.forEachIn(net -> Check.check(!bitSet.get(net)), localIndex, nets);
        }
        Object[] reverse = new Object[count];
        return new NodeIndex(entries, nets, reverse, parent);
    }

    private NodeIndex(CommitEntry[] nodes, Object[] netIndexes, Object[] reverseIndexes, @Nullable CommitEntry parent) {
        this.nodes = nodes;
        this.netIndexes = netIndexes;
        this.reverseIndexes = reverseIndexes;
        this.parent = parent;
    }

    public int size() {
        return this.nodes.length;
    }

    public CommitEntry nodeAt(int index) {
        return this.nodes[index];
    }

    /**
     * Returns how many nets the slot holds (0, 1 or the list size), not a position.
     */
    public int netIndexOf(int index) {
        return NodeIndex.countIn(index, this.netIndexes);
    }

    public int reverseIndexOf(int index) {
        return NodeIndex.countIn(index, this.reverseIndexes);
    }

    public void forEachNet(int index, IntConsumer intConsumer) {
        NodeIndex.forEachIn(intConsumer, index, this.netIndexes);
    }

    public List<Integer> listNetIndexes(int index) {
        ArrayList arrayList = new ArrayList();
        this.forEachNet(index, (IntConsumer) arrayList::add);
        return arrayList;
    }

    public List listReverseIndexes(int index) {
        ArrayList arrayList = new ArrayList();
        NodeIndex.forEachIn(i -> arrayList.add(i), index, this.reverseIndexes);
        return arrayList;
    }

    /**
     * Moves the slot from empty to a single Integer to a List as values arrive: adding 3, then 5,
     * then 7 gives 3, then [3, 5], then [3, 5, 7]. Duplicates are kept.
     */
    public void addIndex(int index, int value) {
        Object r = this.reverseIndexes[index];
        if (r == null) {
            r = value;
        } else if (r instanceof Integer) {
            ArrayList arrayList = new ArrayList();
            arrayList.add((Integer)r);
            arrayList.add(value);
            r = arrayList;
        } else {
            ((List)r).add(value);
        }
        this.reverseIndexes[index] = r;
    }

    /**
     * The slot must be non-null and must hold the value. A single value returns the slot to null,
     * and a list left with one element turns back into that Integer, so the encoding stays the
     * same as addIndex would produce.
     */
    public void removeIndex(int index, int value) {
        Object t = Check.notNull(this.reverseIndexes[index]);
        if (t instanceof Integer) {
            Check.check((Integer)t == value);
            t = null;
        } else {
            List list = (List)t;
            // Integer.valueOf makes this remove by value; remove(int) would remove by position.
            Check.check(list.remove(Integer.valueOf(value)));
            if (list.size() == 1) {
                t = list.getFirst();
            }
        }
        this.reverseIndexes[index] = t;
    }

    /**
     * Indexes that point at empty slots are dropped, so the result can be shorter than the input.
     */
    public List nodesOf(List list) {
        ArrayList arrayList = new ArrayList();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Integer index = (Integer)iterator.next();
            CommitEntry entry = this.nodes[index];
            if (entry == null) continue;
            arrayList.add(entry);
        }
        return arrayList;
    }

    @Nullable
    public CommitEntry getParent() {
        return this.parent;
    }

    /**
     * Keeps only snapshot edges that have an order, then adds the flags of any linked entries
     * without filtering them.
     */
    @NotNull
    private static List collectNets(@NotNull GraphSnapshot graphSnapshot, @NotNull CommitEntry commitEntry) {
        if (graphSnapshot == null) {
            reportNull(2);
        }
        if (commitEntry == null) {
            reportNull(3);
        }
        ArrayList arrayList = new ArrayList();
        graphSnapshot.edgesOf(commitEntry.getFlags()).iterate(index -> {
            if (graphSnapshot.hasOrder(index)) {
                arrayList.add(index);
            }
            return true;
        });
        List list = commitEntry.getPendingChildren();
        if (list != null) {
            list.forEach((Consumer<CommitEntry>) commitEntry2 -> arrayList.add(commitEntry2.getFlags()));
        }
        if (arrayList == null) {
            reportNull(4);
        }
        return arrayList;
    }

    private static void forEachIn(IntConsumer intConsumer, int index, Object[] slots) {
        Object r = slots[index];
        if (r == null) {
            return;
        }
        if (r instanceof Integer) {
            intConsumer.accept((Integer)r);
            return;
        }
        Iterator iterator = ((List)r).iterator();
        while (iterator.hasNext()) {
            Integer value = (Integer)iterator.next();
            intConsumer.accept(value);
        }
    }

    private static int countIn(int index, Object[] slots) {
        Object r = slots[index];
        if (r == null) {
            return 0;
        }
        if (r instanceof Integer) {
            return 1;
        }
        return ((List)r).size();
    }

    /**
     * Uses the same encoding as the slots: no nets gives null, one gives an Integer and more give
     * a List.
     */
    @Nullable
    private static Object mapIndexes(List list, GraphSnapshot graphSnapshot, int minIndex, int maxIndex) {
        if (list.isEmpty()) {
            return null;
        }
        if (list.size() == 1) {
            return NodeIndex.toLocalIndex((Integer)list.getFirst(), minIndex, maxIndex, graphSnapshot);
        }
        return list.stream().map(value -> NodeIndex.toLocalIndex((Integer)value, minIndex, maxIndex, graphSnapshot)).collect(Collectors.toList());
    }

    /**
     * Subtracts the minimum order. The check fails with a message listing min, max and the
     * computed index when the result is negative or greater than maxIndex.
     */
    private static int toLocalIndex(int value, int minIndex, int maxIndex, GraphSnapshot graphSnapshot) {
        int localIndex = graphSnapshot.orderOf(value) - minIndex;
        Check.checkWithMessage(0 <= localIndex && localIndex <= maxIndex, () -> "minNetIndex=" + minIndex + ";maxNetIndex=" + maxIndex + ";index=" + localIndex);
        return localIndex;
    }

    /**
     * Index 4 is a null result and raises IllegalStateException; parameter indexes 1 and 3 report
     * argument 1, and the rest report 0.
     */
    private static void reportNull(int index) {
        String template;
        switch (index) {
            default: {
                template = "Argument %s for @NotNull parameter must not be null";
                break;
            }
            case 4: {
                template = "@NotNull method must not return null";
                break;
            }
        }
        int argCount = index;
        switch (index) {
            default: {
                argCount = 1;
                break;
            }
            case 4: {
                argCount = 0;
            }
        }
        Object[] args = new Object[argCount];
        switch (index) {
            default: {
                args[0] = "0";
                break;
            }
            case 1: 
            case 3: {
                args[0] = "1";
                break;
            }
            case 4: {
                break;
            }
        }
        String message = String.format(template, args);
        RuntimeException exception = null;
        switch (index) {
            default: {
                exception = new IllegalArgumentException(message);
                break;
            }
            case 4: {
                exception = new IllegalStateException(message);
            }
        }
        throw exception;
    }
}
