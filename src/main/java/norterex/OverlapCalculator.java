package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The log view's Overlap column: for the commit under the mouse (or the one a click fixed), how the changes of each
 * other commit the graph shows overlap its changes, computed in the background by the program's overlap engine, which
 * is fetched on first use, and kept in an {@link OverlapStore}. The column's marks and tooltips are the
 * {@link OverlapPainter}'s. The listener is told when a calculation ended, or of its error.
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
    // the engine for the graph, fetched on first use
    @Nullable
    private OverlapSource source;
    // the overlaps calculated for the graph, keyed by the commit they were compared with
    private OverlapStore store = new OverlapStore();
    // the commits a running calculation compares with
    @Nullable
    private io.vavr.collection.List<Identifier> calculating;
    private int generation;
    @Nullable
    private OverlapProvider provider;

    OverlapCalculator(@NotNull Supplier<CommitChangeSets> engine, @NotNull ResultListener listener, @NotNull DisposableTarget target,
                      @NotNull Executor executor) {
        this.engine = engine;
        this.listener = listener;
        this.target = target;
        this.executor = executor;
    }

    /** The graph the view installed; the overlaps are calculated in it. */
    void setGraph(@NotNull GraphLayout2 graph) {
        clear();
        this.graph = graph;
        if (provider != null) {
            provider.repaint();
        }
    }

    /** The view shows no graph: the overlaps are dropped. */
    void clear() {
        graph = null;
        source = null;
        store = new OverlapStore();
        calculating = null;
        generation++;
    }

    @Override
    public @NotNull ExtraRowProvider createProvider() {
        provider = new OverlapProvider();
        return provider;
    }

    @Nullable
    private OverlapSource source() {
        if (source == null && graph != null) {
            source = engine.get().forGraph(graph);
        }
        return source;
    }

    /** The stored overlaps with the commits, or null while they are not calculated. */
    @Nullable
    private OverlapEntry cached(@NotNull io.vavr.collection.List<Identifier> others) {
        final OverlapEntry entry = others.isEmpty() ? null : (OverlapEntry) store.entries.get(others.head()).getOrNull();
        return entry != null && entry.base.equals(others) ? entry : null;
    }

    /** Calculates the overlaps of the graph's commits (up to the column's limit) with the others in the background. */
    private void calculate(@NotNull io.vavr.collection.List<Identifier> others) {
        final OverlapSource shown = source();
        final int current = ++generation;
        calculating = others;
        if (shown == null) {
            return;
        }
        final List<Identifier> commits = new ArrayList<>();
        for (CommitEntry entry : graph.getInitialNodes()) {
            if (commits.size() >= OverlapColumn.limits.maxCommits()) {
                break;
            }
            final Identifier id = entry.getCommitId() != null ? shown.identifierOf(entry.getCommitId()) : null;
            if (id != null && !others.contains(id)) {
                commits.add(id);
            }
        }
        executor.execute(() -> {
            final Map<Identifier, ChangeResult> calculated = new HashMap<>();
            for (Identifier commit : commits) {
                calculated.put(commit, shown.computeOverlap(commit, others));
            }
            Cleanup.asyncExec(() -> {
                if (current != generation || target.isDisposed()) {
                    return;
                }
                calculating = null;
                store = store.advance().withEntry(others.head(), new OverlapEntry(0, others, calculated));
                if (calculated.values().stream().anyMatch(result -> result.getStatus() == MergeStatus.ERROR)) {
                    listener.onError(new RepositoryException("Calculating the overlaps with " + others.head() + " failed."));
                }
                listener.onCompleted();
            }, target);
        });
    }

    /** The overlaps as the painter asks for them: from the store, PENDING while they are calculated. */
    private final class Results implements OverlapSource {
        @Override
        public @Nullable Identifier identifierOf(@NotNull CommitId commit) {
            final OverlapSource shown = source();
            return shown != null ? shown.identifierOf(commit) : null;
        }

        @Override
        public @NotNull ChangeResult computeOverlap(@NotNull Identifier commit, @NotNull io.vavr.collection.List<Identifier> others) {
            if (others.contains(commit)) {
                return new ChangeResult(MergeStatus.IDENTITY);
            }
            final OverlapEntry entry = cached(others);
            if (entry == null) {
                if (!others.equals(calculating)) {
                    calculate(others);
                }
                return new ChangeResult(MergeStatus.PENDING);
            }
            final ChangeResult result = entry.results.get(commit);
            return result != null ? result : new ChangeResult(MergeStatus.SKIPPED_LIMIT);
        }
    }

    /** The column: the painter marks each row's overlap with the commit the mouse was last over outside the column. */
    private final class OverlapProvider extends ExtraRowProvider {
        private final OverlapPainter painter = new OverlapPainter(new OverlapColumn(new Results(), this::repaint));
        @Nullable
        private RepositoryContext table;
        @NotNull
        private List<CommitEntry> hovered = List.of();
        private boolean overColumn;

        OverlapProvider() {
            super("Overlap", 60);
            addListener(() -> painter.setEnabled(isVisible() && painter.isAvailable()));
            painter.setEnabled(isVisible() && painter.isAvailable());
        }

        @Override
        public void install(@NotNull RepositoryContext table) {
            this.table = table;
            table.addListener(SWT.PaintItem, e -> {
                if (table.getColumnAt(e.index) == this) {
                    painter.paintGraph(new CommitGroup(hovered), 0, false, e.gc, table.getDisplay(), e);
                }
            });
            table.addListener(SWT.MouseMove, e -> hoverCell(table.getHit(e.x, e.y)));
            table.addListener(SWT.MouseExit, e -> hoverCell(null));
            table.addListener(SWT.MouseDown, e -> {
                final GraphHit hit = table.getHit(e.x, e.y);
                if (e.button == 1 && table.getColumnAt(hit.column) == this && hit.row instanceof CommitEntry row) {
                    painter.handleOverlapClick(row, e.y, all -> repaint());
                }
            });
        }

        private void hoverCell(@Nullable GraphHit hit) {
            overColumn = hit != null && table.getColumnAt(hit.column) == this;
            if (painter.updateFocus(overColumn && hit.row != null ? new HoverInfo(painter, hit.row) : null)) {
                repaint();
            }
        }

        @Override
        public boolean onHover(@Nullable RowInfo hover) {
            final Object row = hover != null && hover.isValid() ? hover.getContext().getNode().getCommit() : null;
            if (overColumn || !(row instanceof CommitEntry entry) || entry.getCommitId() == null
                || !hovered.isEmpty() && entry.getCommitId().equals(hovered.getFirst().getCommitId())) {
                return false;
            }
            hovered = List.of(entry);
            return true;
        }

        @Override
        public @NotNull String getText(@NotNull CommitView row, @Nullable CommitView previous) {
            return "";
        }

        @Override
        public @Nullable String getToolTip(@NotNull CommitEntry row) {
            final StyledTextBuilder text = new StyledTextBuilder();
            painter.showOverlapTooltip(row, 0, text, all -> repaint());
            return text.getLength() > 0 ? text.getText() : null;
        }

        void repaint() {
            if (table != null && !table.isDisposed()) {
                table.getControl().redraw();
            }
        }
    }
}
