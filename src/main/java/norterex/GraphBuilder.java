/*
 * Collects nodes and parent-to-child edges one call at a time, then turns them into a
 * GraphSnapshot. Each addNode gives the id the next order number and records whether it belongs to
 * the result. A node belongs when its key is in the first key set or when a flagged parent reached
 * it through addChild. Flags only flow forward, so an edge must be added before its child node for
 * the child to inherit the flag.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphBuilder {
    private final List nodeIds;
    private final Map idByKey;
    private final IntMap visited;
    private final IntMap flags;
    private final IntMap orderIndex;
    private final IntMap firstChild;
    private final IntMap secondChild;
    private final IntMap extraChildren;
    private final Set keysA;
    private final Set keysB;
    /**
     * Counts addNode calls from zero, so nodes get orders 0, 1, 2 in the order they are added.
     */
    private int nextOrder;

    public GraphBuilder(Set keysA, Set keysB) {
        this.nodeIds = new ArrayList();
        this.idByKey = new HashMap();
        this.visited = new IntMap(1000);
        this.flags = new IntMap(1000);
        this.orderIndex = new IntMap(1000);
        this.firstChild = new IntMap(1000);
        this.secondChild = new IntMap(1000);
        this.extraChildren = new IntMap(1000);
        // The key sets are copied, so later changes to the caller's sets do not affect the
        // builder.
        this.keysA = new HashSet(keysA);
        this.keysB = new HashSet(keysB);
    }

    public void setRange(int minId, int maxId) {
        Check.assertTrue(minId <= maxId);
        this.visited.ensureRange(minId, maxId);
        this.flags.ensureRange(minId, maxId);
        this.firstChild.ensureRange(minId, maxId);
        this.secondChild.ensureRange(minId, maxId);
        this.extraChildren.ensureRange(minId, maxId);
        this.orderIndex.ensureRange(minId, maxId);
    }

    // A node is in the result if its key is in the first set or it was already flagged through a parent.
    public boolean addNode(int id, CommitId key) {
        // Adding the same id twice fails this assertion.
        Check.assertTrue(!Boolean.TRUE.equals(this.visited.get(id)));
        this.nodeIds.add(Integer.valueOf(id));
        this.visited.put(id, Boolean.TRUE);
        this.orderIndex.put(id, Integer.valueOf(this.nextOrder++));
        boolean inA = this.keysA.contains(key);
        if (inA || this.keysB.contains(key)) {
            // Keys in either set go into the snapshot's key lookup, but only the first set makes
            // the node part of the result.
            this.idByKey.put(key, Integer.valueOf(id));
        }
        // Example: a node whose key is outside the first set is in the result only if an earlier
        // addChild from a flagged parent already set its flag to TRUE.
        boolean inResult = inA || Boolean.TRUE == this.flags.get(id);
        this.flags.put(id, Boolean.valueOf(inResult));
        return inResult;
    }

    // Records the edge and propagates the result flag from parent to child.
    public void addChild(int parentId, int childId) {
        // Children fill firstChild, then secondChild, then the extra list, so children 7, 8, 9 of
        // one parent are stored as 7, 8 and [9].
        if (this.firstChild.get(parentId) == null) {
            this.firstChild.put(parentId, Integer.valueOf(childId));
        } else if (this.secondChild.get(parentId) == null) {
            this.secondChild.put(parentId, Integer.valueOf(childId));
        } else {
            List list = (List) this.extraChildren.get(parentId);
            if (list == null) {
                list = new ArrayList();
            }
            list.add(Integer.valueOf(childId));
            this.extraChildren.put(parentId, list);
        }
        boolean parentInResult = Boolean.TRUE == this.flags.get(parentId);
        boolean childInResult = Boolean.TRUE == this.flags.get(childId);
        // The result is an OR, so a child flagged once stays flagged when a later unflagged parent
        // is linked to it.
        this.flags.put(childId, (parentInResult || childInResult) ? Boolean.TRUE : Boolean.FALSE);
    }

    public GraphSnapshot build() {
        return new GraphSnapshot(this.nodeIds.stream().mapToInt(n -> (Integer) n).toArray(), this.idByKey, this.orderIndex.freeze(), this.firstChild.freeze(), this.secondChild.freeze(), this.extraChildren.freeze());
    }
}
