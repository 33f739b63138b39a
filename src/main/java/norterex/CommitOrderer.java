/*
 * Orders the commits of a NodeIndex graph so each commit comes before its parents. It builds a
 * child index from the parent links and starts from one childless root. It then emits a commit and
 * queues each parent once that parent's last child is out. Other childless heads wait in unplaced
 * until a slack, time or merge strategy pulls them into ready, and merges blocked by another
 * parent's unresolved children park in deferred. sort() changes the graph's child index and these
 * queues as it runs.
 */
package norterex;

import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CommitOrderer {
    @NotNull
    private final NodeIndex graph;

    @NotNull
    private final OrderOptions options;

    /**
     * Merges parked until the other children of their non-first parents resolve; kept sorted by
     * index so the lowest is examined first.
     */
    @NotNull
    private final SortedIndexSet deferred;

    @NotNull
    private final IndexQueue ready;

    @NotNull
    private final IndexQueue postponed;

    /**
     * Childless heads other than the root that are not queued yet, sorted by index.
     */
    @NotNull
    private final SortedIndexSet unplaced;

    @NotNull
    private final MergeRule mergeRule;

    /**
     * Commits parked in deferred by the pending-merge check; null turns that whole path off.
     */
    @Nullable
    private final Set<Integer> emitted;

    public CommitOrderer(@NotNull NodeIndex graph, @NotNull OrderOptions options) {
        this.graph = graph;
        this.options = options;
        deferred = new SortedIndexSet();
        ready = new IndexQueue();
        postponed = new IndexQueue();
        unplaced = new SortedIndexSet();
        mergeRule = new MergeRule();

        emitted = options.trackEmitted ? new HashSet<>() : null;
    }

    public List<CommitEntry> sort() {
        boolean firstParentFirst = ParentOrder.FIRST_PARENT_FIRST == options.order;

        BitSet active = new BitSet(graph.size());
        for (int i = 0; i < graph.size(); i++) {
            active.set(i);

            CommitEntry e = graph.nodeAt(i);
            Check.that(null == e || null != e.getCommitId());
        }

        // Builds the child index: i becomes a child of each parent it links to. place() removes
        // these entries one by one, so a reverse count of 0 means every child is already output.
        for (int i = 0; i < graph.size(); i++) {
            int source = i;
            graph.forEachNet(i, to -> {
                Check.that(active.get(to));

                graph.addIndex(to, source);
            });
        }

        int root = -1;
        for (int i = 0; i < graph.size(); i++) {
            // A head has no children; the first head becomes root unless a later head is the
            // graph's parent entry. Example: heads 0, 4 and 9 with 4 as getParent() give root 4,
            // leaving 0 and 9 unplaced.
            if (graph.reverseIndexOf(i) <= 0) {
                if (-1 == root) {
                    root = i;
                } else if (OrderOptions.PREFER_PARENT_AS_ROOT.isEnabled()) {
                    CommitEntry e = graph.nodeAt(i);
                    if (null != e && e == graph.getParent()) {
                        root = i;
                    }
                }

                unplaced.add(i);
            }
        }

        if (-1 == root) {
            Check.that(0 == graph.size());
            return Collections.emptyList();
        }

        Set<Integer> done = new HashSet<>();
        List<Integer> graphOut = new LinkedList<>();

        ready.add(root);
        unplaced.remove(root);
        unplaced.compact();

        Candidate next = new Candidate();
        while (true) {
            next.reset();
            if (!pickNext(next)) {
                break;
            }

            int commit = next.commit;
            // The root, and a commit taken from deferred as a last resort, are emitted directly
            // and not diverted again.
            boolean commitMergeBeforeFirstParent = commit != root && !next.deferred;

            if (commitMergeBeforeFirstParent && null != emitted && hasPendingMerge(commit)) {
                Check.that(emitted.add(commit));

                deferred.push(commit);
                continue;
            }

            // A strategy that succeeds re-queues this commit together with the pulled heads, so
            // the loop repeats without emitting it.
            if (commitMergeBeforeFirstParent && pullBelow(commit, options.slack)) {
                continue;
            }

            if (commitMergeBeforeFirstParent && pullByTime(commit)) {
                continue;
            }

            if (commitMergeBeforeFirstParent && mergeBeforeFirstMerge(commit, root)) {
                continue;
            }

            Check.that(done.add(commit), () -> String.valueOf(commit));

            graphOut.add(commit);

            List<Integer> parents = graph.listNetIndexes(commit);
            switch (parents.size()) {
                case 1:
                    place(commit, parents.getFirst(), ready, options.slack);
                    break;
                case 0:
                    break;
                default:
                    if (firstParentFirst) {
                        place(commit, parents.getFirst(), ready, options.slack);
                        for (int i = 1; i < parents.size(); i++) {
                            place(commit, parents.get(i), postponed, options.slack);
                        }
                    } else {
                        // Otherwise the second parent continues directly, and the first parent is
                        // postponed behind any third and later parents.
                        place(commit, parents.get(1), ready, options.slack);
                        for (int i = 2; i < parents.size(); i++) {
                            place(commit, parents.get(i), postponed, options.slack);
                        }

                        place(commit, parents.getFirst(), postponed, options.slack);
                    }
                    break;
            }
        }

        // If a pulled head was emitted before the root, the root is moved back to the front.
        int start = graphOut.getFirst();
        if (start != root) {
            Check.that(graphOut.remove((Integer) root));
            graphOut.addFirst(root);
        }

        Check.that(graphOut.size() == graph.size());

        return graph.nodesOf(graphOut);
    }

    /**
     * Returns false only when every collection is empty. Order: a deferred merge that is now
     * unblocked, then ready, then postponed, then the lower of deferred and unplaced.
     */
    private boolean pickNext(@NotNull Candidate next) {
        if (0 < deferred.size() && null != emitted && !hasPendingMerge(deferred.first())) {
            next.commit = deferred.pollFirst();

            Check.that(emitted.remove(next.commit));

            return true;
        }

        if (0 < ready.size()) {
            next.commit = ready.poll();
            return true;
        }

        if (0 < postponed.size()) {
            next.commit = postponed.poll();
            return true;
        }

        Integer unplacedLowest = unplaced.size() > 0 ? unplaced.first() : null;
        Integer deferredLowest = deferred.size() > 0 ? deferred.first() : null;
        // The deferred merge wins unless all its parents index above the lowest head. Example:
        // deferred 5 with parents 7 and 8 against head 6 yields 6; with parents 3 and 8 it yields
        // 5, flagged deferred.
        if (null == unplacedLowest || null == deferredLowest ||
                !graph.listNetIndexes(deferredLowest).stream().allMatch(i -> i > unplacedLowest)) {
            if (null != deferredLowest) {
                next.commit = deferred.pollFirst();
                next.deferred = true;
                return true;
            }
            if (null != unplacedLowest) {
                next.commit = unplaced.pollFirst();
                return true;
            }

            return false;
        } else {
            next.commit = unplaced.pollFirst();
            return true;
        }
    }

    /**
     * Pulls heads indexed below current minus slack into ready along with current. Example:
     * current 10, slack 2 and heads 3, 7, 9 pull 3 and 7. Long arithmetic keeps a large slack from
     * overflowing.
     */
    private boolean pullBelow(int current, int slack) {
        if (unplaced.isEmpty()) {
            return false;
        }

        SortedIndexSet over = new SortedIndexSet();
        while (unplaced.size() > 0 && unplaced.first() < (long) current - slack) {
            over.add(unplaced.pollFirst());
        }

        if (over.isEmpty()) {
            return false;
        }

        ready.push(current);
        ready.pushAll(over);

        Check.that(!unplaced.removeAll(over));
        return true;
    }

    /**
     * Time strategies pull heads lower than both current and ready's head, which counts as
     * MAX_VALUE when ready is empty.
     */
    private boolean pullByTime(int current) {
        PlacementStrategy strategy = options.strategy;
        if (strategy != PlacementStrategy.byTime && strategy != PlacementStrategy.byTimeAndMerge || unplaced.isEmpty()) {
            return false;
        }

        boolean stopAtMerge = strategy == PlacementStrategy.byTimeAndMerge;

        SortedIndexSet taken = new SortedIndexSet();

        while (unplaced.size() > 0) {
            int lowest = unplaced.first();
            if (!(lowest < current) || !(lowest < ready.peekOr(Integer.MAX_VALUE))) {
                break;
            }
            // In byTimeAndMerge nothing is pulled when current has no node or exactly one parent;
            // the test ignores the head, so it ends the first pass.
            if (stopAtMerge && (null == graph.nodeAt(current) || 1 == graph.netIndexOf(current))) {
                break;
            }

            taken.add(unplaced.pollFirst());
        }

        if (taken.isEmpty()) {
            return false;
        }

        ready.push(current);
        ready.pushAll(taken);

        Check.that(!unplaced.removeAll(taken));
        return true;
    }

    /**
     * Moves every head into ready at once when current is a merge or a parent of a merge root.
     * unplaced is then empty, so this fires at most once.
     */
    private boolean mergeBeforeFirstMerge(int current, int root) {
        if (options.strategy != PlacementStrategy.beforeFirstMerge || unplaced.isEmpty()) {
            return false;
        }

        boolean commitIsMerge = graph.netIndexOf(current) >= 2 && !Objects.equals(current, root);
        boolean parentIsMergeBaseForCommit = graph.netIndexOf(root) >= 2 && graph.listNetIndexes(root).contains(current);
        if (commitIsMerge || parentIsMergeBaseForCommit) {
            ready.push(current);
            ready.pushAll(unplaced);
            unplaced.clear();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A merge is blocked when a non-first parent still has another child, neither this commit nor
     * a parked one, that mergeRule rejects against the first parent. Listed children are only
     * those not yet output.
     */
    private boolean hasPendingMerge(int indexOfCommit) {
        if (null != emitted && graph.netIndexOf(indexOfCommit) >= 2) {
            List<Integer> parents = graph.listNetIndexes(indexOfCommit);
            Integer firstParent = parents.getFirst();

            for (int i = 1/*secondParent*/; i < parents.size(); i++) {
                int parent = parents.get(i);
                List<Integer> reverse = graph.listReverseIndexes(parent);
                Check.that(reverse.contains(indexOfCommit));

                if (reverse.size() < 2) {
                    continue;
                }

                for (int aChild : reverse) {
                    if (Objects.equals(aChild, indexOfCommit) || emitted.contains(aChild)) {
                        continue;
                    }

                    if (!mergeRule.accepts(firstParent, aChild, graph)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Queues parent once its last child is out: appended when its index exceeds the queue head
     * plus slack, otherwise pushed. Example: with head 5 and slack 3, 9 is appended and 7 pushed;
     * an empty queue compares with 0.
     */
    private void place(int commit, int parent, IndexQueue target, int slack) {
        graph.removeIndex(parent, commit);

        if (0 != graph.reverseIndexOf(parent)) {
            return;
        }

        if (parent > (long) target.peekOr(0) + slack) {
            target.add(parent);
        } else {
            target.push(parent);
        }
    }
}
