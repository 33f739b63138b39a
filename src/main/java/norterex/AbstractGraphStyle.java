/*
 * Supplies graph colors by forwarding node, text, shape, arrow and background queries to a wrapped
 * ColorScheme3, while choosing edge and node line styles itself. Those styles come from a
 * GraphColorScheme and a one-color CommitList, both built from the ColorLookup in the constructor.
 * Subclasses answer four questions about rows (linked, reversed, highlighted, selected), and
 * paintRows and getStyle turn the answers into the normal, selected or connector style. Getters
 * marked final always return the delegate's value and cannot be changed by subclasses.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractGraphStyle implements ColorScheme3 {
    /**
     * Receives every color query that this class does not decide itself.
     */
    @NotNull
    private final ColorScheme3 delegate;

    private final GraphColorScheme style;

    /**
     * One-color style built from the "graph.connectorSelected" lookup, used as the middle case
     * when an element is visible but neither highlighted nor selected.
     */
    private final CommitList selectedColor;

    /**
     * Gets both edge endpoints in order; an edge counts as selected when either this or isReversed
     * returns true.
     */
    protected abstract boolean isLinked(CommitLabelPainter from, CommitLabelPainter to);

    protected abstract boolean isReversed(CommitLabelPainter from, CommitLabelPainter to);

    protected abstract boolean isHighlighted(CommitLabelPainter graphRow);

    protected abstract boolean isSelectedRow(CommitLabelPainter graphRow);

    protected AbstractGraphStyle(@NotNull ColorScheme3 delegate, @NotNull ColorLookup colorLookup) {
        this.delegate = delegate;
        style = new GraphColorScheme(colorLookup);
        selectedColor = CommitList.of(colorLookup.getColor("graph.connectorSelected"));
    }

    @Override
    public void paintRows(GraphEdge connection, List screenPositions, boolean fromVisible, boolean toVisible, EdgeStyle imp) {
        // A target that is not visible short-circuits to the normal style, so the subclass
        // predicates are only asked about edges whose target is visible; both endpoints must be
        // CommitLabelPainter instances or the casts throw ClassCastException.
        if (!toVisible) {
            imp.setStyle(style.getNormal());
        } else if (isLinked((CommitLabelPainter) connection.getFrom(), (CommitLabelPainter) connection.getTo())) {
            imp.setStyle(style.getSelected());
        } else if (isReversed((CommitLabelPainter) connection.getFrom(), (CommitLabelPainter) connection.getTo())) {
            imp.setStyle(style.getSelected());
        } else {
            // A visible edge that is neither linked nor reversed gets the connector style when its
            // source is visible too, and the normal style otherwise.
            imp.setStyle(fromVisible ? selectedColor : style.getNormal());
        }
    }

    @Override
    @NotNull
    public Color getColor(@NotNull CommitLabelPainter row, @NotNull ChangeInfo ref, boolean selected) {
        return delegate.getColor(row, ref, selected);
    }

    @Nullable
    @Override
    public Color getBorderColor(@NotNull ChangeInfo ref, @Nullable ChangeInfo selectedRef, boolean selected) {
        return delegate.getBorderColor(ref, selectedRef, selected);
    }

    @NotNull
    @Override
    public Color getDefaultColor() { final Color nodeColor = delegate.getDefaultColor();
        return nodeColor;
    }

    @NotNull
    @Override
    public final Color getTextColor(@NotNull CommitLabelPainter row, boolean selected) {
        return delegate.getTextColor(row, selected);
    }

    @NotNull
    @Override
    public final CommitList getStyle(@NotNull CommitLabelPainter node, boolean sameNode, boolean visible) {
        // Same ladder as paintRows: a hidden node gives normal, a highlighted or selected row
        // gives selected, and only after that does sameNode choose the connector style over
        // normal.
        if (!visible) {
            return style.getNormal();
        } else if (isHighlighted(node)) {
            return style.getSelected();
        } else {
            if (isSelectedRow(node)) {
                return style.getSelected();
            }

            return sameNode ? selectedColor : style.getNormal();
        }
    }

    @NotNull
    @Override
    public NodeShape getShape(@NotNull CommitLabelPainter row) {
        return delegate.getShape(row);
    }

    @NotNull
    @Override
    public final Color getArrowColor(boolean visible) { final Color nodeColor = delegate.getArrowColor(visible);
        return nodeColor;
    }

    /**
     * Unlike most getters here, the anchor color comes from the graph scheme rather than the
     * delegate.
     */
    @NotNull
    public Color getAnchorColor() { final Color nodeColor = style.getAnchorColor();
        return nodeColor;
    }

    @Nullable
    @Override
    public Color getHighlightColor(@NotNull CommitLabelPainter node, boolean current) {
        // Always null and never asks the delegate, so no highlight color is supplied unless a
        // subclass overrides this.
        return null;
    }

    @NotNull
    @Override
    public Color getAheadBehindColor() { final Color nodeColor = delegate.getAheadBehindColor();
        return nodeColor;
    }

    @NotNull
    @Override
    public Color getSignedColor() { final Color nodeColor = delegate.getSignedColor();
        return nodeColor;
    }

    @NotNull
    @Override
    public Color getNotesColor() { final Color nodeColor = delegate.getNotesColor();
        return nodeColor;
    }

    @Nullable
    @Override
    public Color getSelectedBackground() { Color selectedBackground = delegate.getSelectedBackground();
        return selectedBackground;
    }

    @Nullable
    @Override
    public final Color getHoverBackground() { final Color nodeColor = delegate.getHoverBackground();
        return nodeColor;
    }

    @Nullable
    @Override
    public Color getCurrentBackground() { final Color nodeColor = delegate.getCurrentBackground();
        return nodeColor;
    }
}
