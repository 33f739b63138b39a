/*
 * Decorates a delegate colour scheme so that the first-parent history of the selected commit, and
 * of the hovered commit, stands out in the graph. install registers listeners that find the
 * highlighter in the panel's scheme chain and recompute the matching commit set through
 * updateHover or updateSelection. paintRows, getStyle and getShape read those sets while drawing,
 * letting the delegate paint first and then adjusting lane, overlay, colour or node size.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.PropDescBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FirstParentHighlighter extends DelegatingScheme {
    private static final PropDescBase selectionStrongProp = new SelectionLineStrongDpiProp();
    private static final BooleanProp hoverProp = new HoverLineThicknessProp();
    /**
     * Read once when the class initialises, so later edits to the property do not change
     * selectionColor.
     */
    private static final String selectionColorSpec = new SelectionLineColorProp().get();
    private static final Color selectionColor;

    static {
        Color parsed = null;
        if (selectionColorSpec != null) {
            try {
                // Example: FF0000 parses to red 255, green 0, blue 0; non-hexadecimal text leaves
                // the colour null.
                int rgb = Integer.parseInt(selectionColorSpec, 16);
                parsed = new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 0);
            } catch (NumberFormatException ignored) {
                // keep null
            }
        }
        selectionColor = parsed;
    }

    /**
     * Decided once per instance from the selection threshold; it enlarges selected nodes and makes
     * highlighted edges strong.
     */
    private final boolean strongLine;
    private boolean hoverOnRef;
    @Nullable
    private CommitEntry selectedCommit;
    @NotNull
    private Set selectedLineCommits = new HashSet<>();
    @Nullable
    private CommitEntry hoverRefCommit;
    @NotNull
    private Set hoverLineCommits = new HashSet<>();
    @Nullable
    private RowInfo hoverTarget;

    public static void install(@NotNull Context graphPanel) {
        graphPanel.addHoverListener(rowInfo -> {
            FirstParentHighlighter owner = FirstParentHighlighter.findOwner(graphPanel.getPreparedState());
            return owner != null && owner.updateHover(rowInfo);
        });
        graphPanel.addRowSelectionListener(() -> {
            FirstParentHighlighter owner = FirstParentHighlighter.findOwner(graphPanel.getPreparedState());
            if (owner != null && owner.updateSelection(graphPanel.getSelectedRow())) {
                graphPanel.updateGraph();
            }
        });
    }

    public FirstParentHighlighter(@NotNull ColorScheme3 colorScheme, @NotNull ColorLookup colorLookup) {
        super(colorScheme);
        this.strongLine = StrongLineCondition.meetsThreshold(selectionStrongProp.get(), colorLookup);
    }

    @Override
    public void paintRows(GraphEdge edge, List list, boolean z, boolean z2, EdgeStyle style) {
        super.paintRows(edge, list, z, z2, style);
        boolean isHovering = hoverTarget != null && hoverProp.get();
        if (isHovering && findMatch(edge, list, hoverLineCommits) != null) {
            GraphOverlay type;
            if (hoverOnRef) {
                type = GraphOverlay.HOVER_ON_REF;
            } else {
                type = GraphOverlay.HOVER_ON_COMMIT;
            }
            style.setOverlay(type);
            if (strongLine) {
                style.setHighlighted(true);
            }
        }
        // When none of hover, strong lines or a fixed selection colour applies, the selected line
        // gets no special treatment here.
        if (isHovering || strongLine || selectionColor != null) {
            ChangeBatch result = computeHighlight(edge, list, z, z2);
            if ((Boolean) result.first) {
                // draw the selected line below all other lanes
                style.setLane(style.getDepth() - 9999 - 1);
                style.setHighlighted(strongLine);
                if (selectionColor != null) {
                    style.setColor(selectionColor);
                } else if (result.second != null) {
                    style.setStyle((CommitList) result.second);
                }
            }
        }
    }

    @Override
    @NotNull
    public CommitList getStyle(@NotNull CommitLabelPainter labelPainter, boolean z, boolean z2) {
        // A fixed selection colour overrides the delegate for every commit on the selected line,
        // before any hover handling.
        if (selectionColor != null && selectedLineCommits.contains((CommitEntry) labelPainter.getCommit())) {
            return CommitList.of(selectionColor);
        }
        CommitList style = super.getStyle(labelPainter, z, z2);
        // While hovering over a ref, commits on the hovered line get a style built from only the
        // delegate style's colour.
        if (hoverOnRef && hoverProp.get() && hoverLineCommits.contains((CommitEntry) labelPainter.getCommit())) {
            return CommitList.of(style.getColor());
        }
        return style;
    }

    @Override
    @NotNull
    public NodeShape getShape(@NotNull CommitLabelPainter labelPainter) {
        NodeShape baseStyle = super.getShape(labelPainter);
        // Only with strong lines and a commit on the selected line is the shape enlarged: normal
        // becomes big, bold becomes bigBold, anything else stays.
        if (!strongLine || !selectedLineCommits.contains((CommitEntry) labelPainter.getCommit())) {
            return baseStyle;
        } else if (baseStyle == NodeShape.normal) {
            return NodeShape.big;
        } else if (baseStyle == NodeShape.bold) {
            return NodeShape.bigBold;
        } else {
            return baseStyle;
        }
    }

    private boolean updateHover(@Nullable RowInfo rowInfo) {
        hoverTarget = rowInfo;
        if (rowInfo != null && rowInfo.getContext() instanceof CommitEntry commitEntry) {
            hoverOnRef = !rowInfo.isValid();
            if (commitEntry == hoverRefCommit) {
                return false;
            }
            this.hoverRefCommit = commitEntry;
            this.hoverLineCommits = new HashSet<>();
            collectFirstParent(commitEntry, hoverLineCommits);
            return true;
        }
        // Leaving commit rows clears the hovered line; a change is reported only if a commit was
        // hovered before.
        hoverLineCommits = new HashSet<>();
        hoverOnRef = false;
        boolean wasHovering = this.hoverRefCommit != null;
        this.hoverRefCommit = null;
        return wasHovering;
    }

    private boolean updateSelection(@Nullable CommitEntry commitEntry) {
        if (commitEntry == this.selectedCommit) {
            return false;
        }
        selectedCommit = commitEntry;
        selectedLineCommits = new HashSet<>();
        if (commitEntry == null) {
            return true;
        }
        collectFirstParent(commitEntry, selectedLineCommits);
        return true;
    }

    /**
     * Returns a pair: whether the edge belongs to the selected line, and the style to paint it
     * with, or null to keep the delegate's.
     */
    @NotNull
    private ChangeBatch computeHighlight(@NotNull GraphEdge edge, @NotNull List list, boolean hovered, boolean selected) {
        ChangeBatch match = findMatch(edge, list, this.selectedLineCommits);
        if (match == null) {
            return new ChangeBatch(Boolean.FALSE, null);
        }
        if ((Boolean) match.second) {
            return new ChangeBatch(Boolean.TRUE, null);
        }
        CommitLabelPainter match2 = (CommitLabelPainter) match.first;
        // Starts from this scheme's own node style for the matched commit, which already carries
        // the fixed selection colour when one is set.
        CommitList style = getStyle(match2, false, true);
        // prefer the color the delegate assigns to the incoming edge on the same lane
        for (GraphEdge next : (Set<GraphEdge>) match2.getEdges()) {
            // If several incoming edges share the lane, the last one the delegate colours wins.
            if (next.getTo() == match2 && next.getLane() == edge.getLane()) {
                GraphStyleStub graphStyleStub = new GraphStyleStub();
                super.paintRows(next, Collections.singletonList(match2), hovered, selected, graphStyleStub);
                if (graphStyleStub.colorStyle != null) {
                    style = graphStyleStub.colorStyle;
                }
            }
        }
        return new ChangeBatch(Boolean.TRUE, style);
    }

    /**
     * Example: root A with parents B and C, where B's first parent is D and D has none, yields A,
     * B and D from the walk and then adds C, giving all four.
     */
    private static void collectFirstParent(@NotNull CommitEntry rootCommit, @NotNull Set visited) {
        walkFirstParents(rootCommit, visited);
        visited.addAll(rootCommit.getParents());
    }

    private static void walkFirstParents(CommitEntry commit, @NotNull Set visited) {
        ArrayList queue = new ArrayList();
        queue.add(commit);
        while (!queue.isEmpty()) {
            CommitEntry entry = (CommitEntry) queue.removeFirst();
            // The walk stops at a commit already in the set or at one with no parents; the queue
            // never holds more than one entry.
            if (visited.add(entry)) {
                List parents = entry.getParents();
                if (parents.size() >= 1) {
                    queue.add((CommitEntry) parents.getFirst());
                }
            }
        }
    }

    @Nullable
    private static ChangeBatch findMatch(@NotNull GraphEdge edge, @NotNull List list, Set set) {
        // A match needs both the edge's start commit and some painted node to be in the set; the
        // first such painted node is returned, paired with whether the edge ends at it.
        boolean fromInSet = set.contains((CommitEntry) ((CommitLabelPainter) edge.getFrom()).getCommit());
        for (CommitLabelPainter painter : (List<CommitLabelPainter>) list) {
            if (set.contains((CommitEntry) painter.getCommit()) && fromInSet) {
                return new ChangeBatch(painter, edge.getTo() == painter);
            }
        }
        return null;
    }

    /**
     * Follows getDelegate links from the given scheme until a FirstParentHighlighter turns up,
     * returning null at the first scheme that is not a DelegatingScheme.
     */
    @Nullable
    private static FirstParentHighlighter findOwner(GraphColors colors) {
        Object current = colors;
        while (true) {
            if (current instanceof FirstParentHighlighter) {
                return (FirstParentHighlighter) current;
            }
            if (!(current instanceof DelegatingScheme)) {
                return null;
            }
            current = ((DelegatingScheme) current).getDelegate();
        }
    }
}
