package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The history graph's colours over a lane colouring: merge lines gray where the theme asks for it, and the nodes in
 * their lane's colour or all in the default colour.
 */
final class CommitColorRenderers {
    private CommitColorRenderers() {
    }

    @NotNull
    // graph: the commits whose bisect states BisectAwareStyle is to draw on the nodes
    static ColorScheme3 create(@NotNull ColorScheme3 lanes, @Nullable GraphModel graph, boolean laneColorsForCommits,
                               @NotNull ColorLookup lookup) {
        final ColorScheme3 scheme = new GrayMergeCommitRenderer(lanes, lookup);
        if (graph != null && graph.getRefSource() != null) {
            // the commits get the marks of the bisection under way (none without one)
            new BisectStrategy(BisectData.of(graph.getRefSource())).selectMerge(graph.getCommits());
        }
        return new BisectAwareStyle(graph, laneColorsForCommits ? scheme : new DefaultNodeColor(scheme), lookup);
    }

    /** Draws every node in the scheme's default colour. */
    private static final class DefaultNodeColor extends DelegatingScheme {
        DefaultNodeColor(@NotNull ColorScheme3 delegate) {
            super(delegate);
        }

        @Override
        public CommitList getStyle(@NotNull CommitLabelPainter painter, boolean colorHeadBranches, boolean subscribe) {
            return CommitList.of(getDefaultColor());
        }
    }
}
