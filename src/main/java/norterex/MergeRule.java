package norterex;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Deque;

/**
 * Decides whether another child of a merge's second parent may wait: it may when it is an
 * ancestor of the merge's first parent, because it comes after that parent anyway.
 */
class MergeRule {

    public boolean accepts(int firstParent, int otherChild, NodeIndex graph) {
        BitSet seen = new BitSet(graph.size());
        Deque<Integer> pending = new ArrayDeque<>();
        pending.add(firstParent);
        while (!pending.isEmpty()) {
            int index = pending.removeFirst();
            if (index == otherChild) {
                return true;
            }
            if (seen.get(index)) {
                continue;
            }
            seen.set(index);
            graph.forEachNet(index, pending::add);
        }
        return false;
    }
}
