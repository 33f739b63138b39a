/*
 * Builds a short log of the first-parent chain below a conversation's current commit, flagging
 * each row for pushability, scope membership, inclusion and head. create runs inside the graph
 * loader, takes the pushable set from collectPushable and the optional scope set from
 * collectScope, then walks parents from the head until it reaches a root commit or its row budget
 * runs out. The rows and the scope set are kept in an immutable MiniLog.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MiniLog {

    /**
     * Row budget for walks that start with expected commits; MiniLogMaxCommitsDesc declares its
     * default.
     */
    private final static PropDescBase maxCommitsProp = new MiniLogMaxCommitsDesc();

    private final List commits;
    /**
     * The set collectScope returned, or null when no scope applies; the walk used it for the
     * selected and inclusion flags.
     */
    @Nullable
    private final Set scopeRefs;

    @NotNull
    public static MiniLog create(@NotNull ConversationRef conversation,
                                 @NotNull RepositoryViewState state,
                                 @NotNull TrackingInfo selection,
                                 @NotNull Repository6 repository) throws RepositoryException {

        MiniLog log = state.graphLoader.load(graph -> {
            CommitId head = conversation.getCommitId();
            if (head == null) {
                return new MiniLog(
                        Collections.emptyList(),
                        null);
            }

            CommitInfoLoader loader = new CommitInfoLoader(state.store, repository);

            Set pushable = collectPushable(head, conversation, graph);
            Set scope = collectScope(head, selection, conversation, graph);
            // commits still expected on the first-parent chain
            Set remaining;
            // The expected set is pushable plus scope, or a copy of pushable. The copy matters
            // because collectPushable may return an immutable set, which would reject the removals
            // below.
            if (scope != null) {
                remaining = Joiner.union(pushable, scope);
            } else {
                remaining = new HashSet(pushable);
            }

            // With nothing expected the chain has no known end, so the budget is 10 instead of the
            // property value.
            int max = remaining.isEmpty() ? 10 : maxCommitsProp.getInt();
            List nodes = new ArrayList();

            CommitId commitId = head;
            while (commitId != null && max > 0) {
                Commit2 info = loader.getInfo(commitId);
                boolean isSelected = scope != null && scope.contains(commitId);
                CommitId node = graph.lookup(commitId, false);
                NodeKind status = node != null ? graph.statusOf(node) : null;
                // With a scope, inclusion is scope membership alone. Without one, a commit is
                // included when it is pushable or its graph status is unknown.
                boolean include = scope != null
                        ? scope.contains(commitId)
                        : pushable.contains(commitId) || status == NodeKind.unknown;
                nodes.add(new MiniLogEntry(
                        info,
                        pushable.contains(commitId),
                        isSelected,
                        include,
                        Objects.equals(commitId, head),
                        status == NodeKind.pushable));

                List parents = info.getParents();
                commitId = parents.size() > 0 ? (CommitId) parents.getFirst() : null;
                max--;

                // Trace with budget 100, head A and expected {A, B}: row A is added and B is
                // removed. Row B is added and C is missing, so the expected set is dropped and the
                // budget becomes min(98, 10) = 10, for at most 12 rows. Once dropped, the check is
                // skipped for the rest of the walk. With an empty expected set the first check
                // fails and the budget becomes 9, for 10 rows in all.
                if (remaining != null && !remaining.remove(commitId)) {
                    remaining = null;
                    max = Math.min(max, 10); // If no "local-only" base was found, simply cut off after 10 rows.
                }
            }

            return new MiniLog(
                    nodes,
                    scope);
        });
        return log;
    }

    /**
     * Wraps the list read-only without copying it. create hands over a list it builds fresh for
     * each log and never touches again.
     */
    private MiniLog(@NotNull List commits,
                    @Nullable Set scopeRefs) {
        this.commits = Collections.unmodifiableList(commits);
        this.scopeRefs = scopeRefs;
    }

    @NotNull
    public List getCommits() {
        return commits;
    }

    @Nullable
    public Set getScopeRefs() {
        return scopeRefs;
    }

    /**
     * Commits treated as pushable. When the tracked branch resolves to a commit, this is what
     * RevWalk.collectBetween yields for the local head and that commit. Otherwise it is every node
     * reached from the head whose graph status is pushable; the callback returns false for all
     * other nodes.
     */
    @NotNull
    private static Set collectPushable(@NotNull CommitId comprHead,
                                       @NotNull ConversationRef current,
                                       @NotNull GraphNodes graph) throws RepositoryException {
        BranchRef2 pushRef = current.getTrackedBranch();
        CommitId remHead = pushRef != null
                ? current.getResolver().resolve(pushRef)
                : null;

        if (remHead == null) {

            List head = new ArrayList();
            graph.walk(Collections.singleton(comprHead), (node, graph1) -> {
                if (graph1.statusOf(node) == NodeKind.pushable) {
                    head.add(node);
                    return true;
                } else {
                    return false;
                }
            });
            return new HashSet(head);

        } else {

            List comprs = new ArrayList();
            List produces = new ArrayList();
            RevWalk walker = graph.newWalker();
            // collectBetween fills two lists; only the first is returned, copied into an immutable
            // set that rejects null elements.
            RevWalk.collectBetween(
                    comprHead,
                    remHead,
                    comprs,
                    produces,
                    walker);
            return Set.copyOf(comprs);

        }
    }

    /**
     * Returns null, meaning no scope, unless the conversation tracks a branch and the selection's
     * refs include it. Otherwise a RevWalk is started at the head, every selected ref that
     * resolves is added to it, and the first list it collects becomes the scope.
     */
    @Nullable
    private static Set collectScope(@NotNull CommitId comprHead,
                                    @NotNull TrackingInfo selection,
                                    @NotNull ConversationRef current,
                                    @NotNull GraphNodes graph) throws RepositoryException {
        BranchRef2 upstreamRef = current.getTrackedBranch();
        if (upstreamRef == null) {
            return null;
        }
        Set scopeRefs = selection.getRefs();
        if (scopeRefs.isEmpty() || !selection.getRefs().contains(upstreamRef)) {
            return null;
        }

        RefResolver resolver = current.getResolver();
        List head = new ArrayList();
        RevWalk walker = graph.newWalker();
        walker.start(comprHead);
        scopeRefs.stream()
                .map((ref) -> resolver.resolve((BranchRef2) ref))
                .filter((ref) -> ref != null)
                .forEach(walker::add);

        walker.collect(head, new ArrayList(), null, false);

        // Immutable copy, so the scope later exposed by getScopeRefs cannot be changed through it.
        return Set.copyOf(head);
    }
}
