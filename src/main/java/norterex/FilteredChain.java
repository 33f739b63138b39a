package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Publishes copies of the matching entries only. When the walk is done, each copy is linked to
 * its nearest matching ancestors, going through the entries that did not match; an ancestor the
 * walk did not reach is linked as it is, so the graph shows that the history goes on.
 */
final class FilteredChain implements FilterChain {
    @NotNull
    private final NodeCopier copier;
    @NotNull
    private final NodeAcceptor acceptor;
    @NotNull
    private final NodeConsumer consumer;
    private final Map<CommitId, CommitId[]> parentsById = new HashMap<>();
    private final Map<CommitId, CommitEntry> copies = new LinkedHashMap<>();

    FilteredChain(@NotNull NodeCopier copier, @NotNull NodeAcceptor acceptor, @NotNull NodeConsumer consumer) {
        this.copier = copier;
        this.acceptor = acceptor;
        this.consumer = consumer;
    }

    @Override
    public void apply(@NotNull CommitEntry node, @NotNull CommitId[] parentIds, @NotNull CancelToken cancel) throws RepositoryException {
        CommitId id = Check.notNull(node.getCommitId());
        parentsById.put(id, parentIds);
        if (acceptor.accepts(node, cancel)) {
            CommitEntry copy = copier.copy(node, false);
            copies.put(id, copy);
            consumer.consume(copy);
        }
    }

    @Override
    public boolean isFiltered() {
        return true;
    }

    @Override
    public void setListener(boolean complete, @NotNull Function<CommitId, CommitEntry> resolver) {
        for (Map.Entry<CommitId, CommitEntry> entry : copies.entrySet()) {
            CommitEntry copy = entry.getValue();
            for (CommitId parent : nearestMatches(entry.getKey())) {
                CommitEntry parentNode = copies.containsKey(parent) ? copies.get(parent) : resolver.apply(parent);
                if (!copy.getParents().contains(parentNode)) {
                    copy.addParent(parentNode);
                }
            }
        }
    }

    /**
     * The matching ancestors reached from the commit without passing another matching one, and the
     * unwalked commits where such a search leaves the walked part, in parent order.
     */
    @NotNull
    private List<CommitId> nearestMatches(@NotNull CommitId id) {
        List<CommitId> result = new ArrayList<>();
        Set<CommitId> seen = new HashSet<>();
        List<CommitId> pending = new ArrayList<>(List.of(parentsById.get(id)));
        while (!pending.isEmpty()) {
            CommitId parent = pending.removeFirst();
            if (!seen.add(parent)) {
                continue;
            }
            if (copies.containsKey(parent) || !parentsById.containsKey(parent)) {
                result.add(parent);
            } else {
                pending.addAll(0, List.of(parentsById.get(parent)));
            }
        }
        return result;
    }
}
