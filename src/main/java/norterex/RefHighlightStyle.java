/*
 * Configures a branch highlight rooted at HEAD's history and colours it through a
 * BranchColorAssigner built from the same model. buildRefModel collects the commits outside HEAD's
 * history, and their edges, into filter sets handed to the base class. The assigner then supplies
 * node styles and border colours.
 */
package norterex;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RefHighlightStyle extends BranchHighlightStyle {
    private final BranchColorAssigner assigner;

    public RefHighlightStyle(@Nullable GraphModel model, @NotNull GraphRefColors refColors, @NotNull ColorLookup vocab, boolean strongLine, @NotNull Supplier maxThickness, @NotNull BiFunction colorLimiter) {
        super(false, buildRefModel(model), refColors, vocab, strongLine, maxThickness, maxThickness);
        this.assigner = new BranchColorAssigner(vocab, colorLimiter, true);
        this.assigner.update(model);
    }

    @Override
    @NotNull
    protected CommitList resolveStyle(@NotNull CommitEntry commit, @NotNull GraphColorScheme colorScheme) {
        LaneStyle lane = this.assigner.getLane(commit);
        // Without a lane, or with a lane marked visible, the fallback style is used; a lane
        // without a colour also falls back.
        if (lane == null || lane.visible) {
            return colorScheme.getFallbackStyle();
        }
        CommitList commitList = lane.color;
        CommitList style;
        if (commitList != null) {
            style = commitList;
        } else {
            style = colorScheme.getFallbackStyle();
        }
        return style;
    }

    @Override
    @Nullable
    public Color getBorderColor(@NotNull ChangeInfo upstream, @Nullable ChangeInfo downstream, boolean ahead) {
        // The assigner's colour for the upstream/downstream pair is converted to a single colour,
        // with the ahead flag passed through.
        return CommitList.toColor(this.assigner.getCommitColor(upstream, downstream), ahead);
    }

    @NotNull
    private static FilterSets buildRefModel(@Nullable GraphModel model) {
        Set allowed = new HashSet<>();
        Set visible = new HashSet<>();
        // A missing model, or a model without HEAD, gives filters with no roots and empty sets.
        if (model == null) {
            return createFilters(Collections.emptyList(), allowed, visible);
        }
        CommitId headId = model.getRefSource().getHead();
        if (headId == null) {
            return createFilters(Collections.emptyList(), allowed, visible);
        }
        ReachableFilter reachableFilter = ReachableFilter.create(Collections.singleton(headId), model, false);

        Set hiddenForEdges = new HashSet<>(Collections.singleton(headId));
        // collect the commits outside HEAD's history and the edges leading from them
        for (CommitEntry commitEntry2 : model.getCommits()) {
            CommitLabelPainter labelPainter = commitEntry2.getNode();
            if (reachableFilter.accepts(commitEntry2)) {
                continue;
            }
            visible.add(labelPainter);
            for (CommitLabelPainter connected : labelPainter.getConnectedNodes()) {
                CommitEntry commitEntry = (CommitEntry) connected.getCommit();
                // Connected commits inside HEAD's history are skipped, except HEAD itself.
                // Example: an outside commit X linked to HEAD H, to Y in HEAD's history and to
                // outside Z gets the pairs (X,H) and (X,Z).
                if (reachableFilter.accepts(commitEntry) && !hiddenForEdges.contains(commitEntry.getCommitId())) {
                    continue;
                }
                allowed.add(new NodePair(labelPainter, connected));
            }
        }
        return createFilters(Collections.singleton(headId), allowed, visible);
    }
}
