/*
 * ParentMap backed by the two maps exactly as passed in; each walk hands every key and value of
 * its map to the consumer in that map's order.
 */
package norterex;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

class SimpleParentMap implements ParentMap {
    final Map<CommitId, CommitChanges> valueMap;

    final Map<CommitId, List<CommitId>> parentMap;

    SimpleParentMap(Map<CommitId, CommitChanges> valueMap, Map<CommitId, List<CommitId>> parentMap) {
        this.valueMap = valueMap;
        this.parentMap = parentMap;
    }

    @Override
    public void forEachValue(@NotNull BiConsumer consumer) {
        valueMap.forEach(consumer);
    }

    @Override
    public void forEachParents(@NotNull BiConsumer consumer) {
        parentMap.forEach(consumer);
    }
}
