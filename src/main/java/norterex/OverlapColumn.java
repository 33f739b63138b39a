package norterex;

import com.miratra.q.core.prop.BooleanProp;

import org.jetbrains.annotations.NotNull;

/**
 * The log graph's Overlap column as its {@link OverlapPainter} sees it: the repository's overlap engine, whether the
 * column is on, whether the compared commits are fixed by a click, and the column's settings.
 */
final class OverlapColumn {
    static final BooleanProp overlapFeature = new OverlapFeatureProp();
    static final BooleanProp subsetFeature = new OverlapSubsetProp();
    static final BooleanProp equalSetFeature = new OverlapEqualSetProp();
    static final Limits limits = new Limits(new OverlapMaxCommitsProperty().getInt());

    @NotNull
    final OverlapSource repository;
    @NotNull
    private final Runnable repaint;
    boolean overlapOn;
    boolean fixed;

    OverlapColumn(@NotNull OverlapSource repository, @NotNull Runnable repaint) {
        this.repository = repository;
        this.repaint = repaint;
    }

    /** Paints the table again, so the column shows the overlap of the rows now. */
    void refresh() {
        repaint.run();
    }

    record Limits(int maxCommits) {
    }
}
