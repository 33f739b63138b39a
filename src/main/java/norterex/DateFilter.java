package norterex;

import org.jetbrains.annotations.Nullable;

/** The log view's filter bar of the graph's age: says when the graph shows only the latest commits (their number), older ones loading as it is scrolled down. */
final class DateFilter extends FilterBanner {
    void setGraph(@Nullable GraphLayout2 graph) {
        setText(graph == null || graph.isFullyLoaded() || graph.isKeepAll() ? null
                : "Showing the latest " + graph.getNodeCount() + " commits; older ones load when scrolled down.");
    }
}
