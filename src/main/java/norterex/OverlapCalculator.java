package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The log view's Overlap column: for the commit under the mouse, how the changes of each other commit the graph shows
 * overlap its changes (the number of files both change), computed in the background by the program's overlap engine,
 * which is fetched on first use. The listener is told when a calculation ended, or of its error.
 */
final class OverlapCalculator implements ExtraRowSource {
    @NotNull
    private final Supplier<CommitChangeSets> engine;
    @NotNull
    private final ResultListener listener;
    @NotNull
    private final DisposableTarget target;
    @NotNull
    private final Executor executor;
    @Nullable
    private GraphLayout2 graph;
    @Nullable
    private CommitId focused;
    // the overlap of each commit with the focused one, for the graph and focus of the generation
    private volatile Map<CommitId, ChangeResult> results = Map.of();
    private int generation;

    OverlapCalculator(@NotNull Supplier<CommitChangeSets> engine, @NotNull ResultListener listener, @NotNull DisposableTarget target,
                      @NotNull Executor executor) {
        this.engine = engine;
        this.listener = listener;
        this.target = target;
        this.executor = executor;
    }

    /** The graph the view installed; the overlaps are calculated in it. */
    void setGraph(@NotNull GraphLayout2 graph) {
        this.graph = graph;
        calculate();
    }

    /** The view shows no graph: the overlaps are dropped. */
    void clear() {
        graph = null;
        focused = null;
        generation++;
        results = Map.of();
    }

    @Override
    public @NotNull ExtraRowProvider createProvider() {
        return new ExtraRowProvider("Overlap", 60) {
            @Override
            public boolean onHover(@Nullable RowInfo hover) {
                final Object row = hover != null && hover.isValid() ? hover.getContext().getNode().getCommit() : null;
                final CommitId commit = row instanceof CommitEntry entry ? entry.getCommitId() : null;
                if (commit == null || commit.equals(focused)) {
                    return false;
                }
                focused = commit;
                calculate();
                return true;
            }

            @Override
            public @NotNull String getText(@NotNull CommitView row, @Nullable CommitView previous) {
                final ChangeResult result = row.getOwnKey() != null ? results.get(row.getOwnKey()) : null;
                if (result == null || result.getStatus() == MergeStatus.NONE) {
                    return "";
                }
                return result.getStatus() == MergeStatus.ERROR ? "!" : String.valueOf(result.getChanges().size());
            }
        };
    }

    /** Calculates the overlaps of the focused commit with the graph's other commits (up to the column's limit) in the background. */
    private void calculate() {
        final GraphLayout2 shown = graph;
        final CommitId commit = focused;
        final int current = ++generation;
        results = Map.of();
        if (shown == null || commit == null) {
            return;
        }
        final List<CommitId> others = new ArrayList<>();
        for (CommitEntry entry : shown.getInitialNodes()) {
            if (others.size() >= OverlapColumn.limits.maxCommits()) {
                break;
            }
            if (entry.getCommitId() != null && !entry.getCommitId().equals(commit)) {
                others.add(entry.getCommitId());
            }
        }
        executor.execute(() -> {
            final OverlapSource source = engine.get().forGraph(shown);
            final Identifier own = source.identifierOf(commit);
            final Map<CommitId, ChangeResult> calculated = new HashMap<>();
            if (own != null) {
                for (CommitId other : others) {
                    final Identifier id = source.identifierOf(other);
                    if (id != null) {
                        calculated.put(other, source.computeOverlap(own, io.vavr.collection.List.of(id)));
                    }
                }
            }
            Cleanup.asyncExec(() -> {
                if (current != generation || target.isDisposed()) {
                    return;
                }
                results = calculated;
                if (calculated.values().stream().anyMatch(result -> result.getStatus() == MergeStatus.ERROR)) {
                    listener.onError(new RepositoryException("Calculating the overlaps of " + commit + " failed."));
                }
                listener.onCompleted();
            }, target);
        });
    }
}
