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

    private final static PropDescBase maxCommitsProp = new MiniLogMaxCommitsDesc();

    private final List commits;
    @Nullable
    private final Set scopeRefs;

    @NotNull
    public static MiniLog create(@NotNull ConversationRef conversation,
                                 @NotNull RepositoryViewState state,
                                 @NotNull TrackingInfo selection,
                                 @NotNull Repository6 repository) throws RepositoryException {

        MiniLog log = state.graphLoader.load(graph -> {
            CommitId head = conversation.getHeadCommit();
            if (head == null) {
                return new MiniLog(
                        Collections.emptyList(),
                        null);
            }

            CommitInfoLoader loader = new CommitInfoLoader(state.store, repository);

            Set pushable = collectPushable(head, state.currentBranch, graph);
            Set scope = collectScope(head, selection, state.currentBranch, graph);
            // commits still expected on the first-parent chain
            Set remaining;
            if (scope != null) {
                remaining = Joiner.union(pushable, scope);
            } else {
                remaining = new HashSet(pushable);
            }

            int max = remaining.isEmpty() ? 10 : maxCommitsProp.getInt();
            List nodes = new ArrayList();

            CommitId commitId = head;
            while (commitId != null && max > 0) {
                Commit2 info = loader.getInfo(commitId);
                boolean isSelected = scope != null && scope.contains(commitId);
                CommitId node = graph.lookup(commitId, false);
                NodeKind status = node != null ? graph.statusOf(node) : null;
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

    @NotNull
    private static Set collectPushable(@NotNull CommitId comprHead,
                                       @NotNull GraphData current,
                                       @NotNull GraphNodes graph) throws RepositoryException {
        BranchRef2 pushRef = current.getRefRelations().getRelatedRef(current.getCurrentRef());
        CommitId remHead = pushRef != null
                ? current.getMap().get(pushRef)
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

            Set res = graph.between(Set.of(comprHead), Set.of(remHead));
            return res;

        }
    }

    @Nullable
    private static Set collectScope(@NotNull CommitId comprHead,
                                    @NotNull TrackingInfo selection,
                                    @NotNull GraphData current,
                                    @NotNull GraphNodes graph) throws RepositoryException {
        BranchRef2 upstreamRef = current.getRefRelations().getRelatedRef(current.getCurrentRef());
        if (upstreamRef == null) {
            return null;
        }
        Set scopeRefs = selection.getRefs();
        if (scopeRefs.isEmpty() || !scopeRefs.contains(upstreamRef)) {
            return null;
        }

        Set excluded = new HashSet();
        scopeRefs.stream()
                .map((ref) -> current.getMap().get(ref))
                .filter((ref) -> ref != null)
                .forEach(excluded::add);

        return graph.between(Set.of(comprHead), excluded);
    }
}
