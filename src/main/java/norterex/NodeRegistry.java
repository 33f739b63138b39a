package norterex;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Map;

final class NodeRegistry {
    private Map nodesByKey = HashMap.empty();

    /**
     * Returns the node list for the mapped entity, creating a list with a single new chain if none exists yet.
     *
     * @param mapper maps the entity to its key
     * @param entity the entity to look up
     */
    public List nodeFor(Mapper mapper, Entity entity) {
        Entity key = mapper.map(entity);
        List nodes = (List) nodesByKey.getOrElse(key, List.empty());
        if (nodes.isEmpty()) {
            nodes = nodes.prepend(new NodeChain(key));
            nodesByKey = nodesByKey.put(key, nodes);
        }
        return nodes;
    }

    /**
     * Moves the nodes of source in front of the nodes of target and removes source.
     *
     * @param target the entity whose nodes are kept
     * @param source the entity whose nodes are moved
     */
    public void mergeKeys(Entity target, Entity source) {
        if (target.equals(source)) return;
        List sourceNodes = (List) nodesByKey.get(source).getOrNull();
        if (sourceNodes == null) return;
        List targetNodes = (List) nodesByKey.getOrElse(target, List.empty());
        List prepended = targetNodes.prependAll(sourceNodes);
        nodesByKey = nodesByKey.remove(source).put(target, prepended);
    }
}
