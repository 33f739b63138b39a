/*
 * Resolves the graph's fixed theme colors once and turns focus and selection into color and
 * node-style choices, falling back to disabled colors when the view lacks focus. Subclasses supply
 * the per-change node color through colorFor and the row drawing through drawRows. They can also
 * replace the unselected node style, the border and highlight colors and the ahead/behind, signed
 * and notes colors, since those methods are not final. The final methods check focus first and
 * only then consult the subclass. An unfocused view therefore never reaches colorFor or
 * getNodeStyle.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractGraphColors implements GraphColors {

    private final Color text;
    private final Color headArrow;
    private final Color aheadBehind;
    private final Color signed;
    private final Color notes;
    private final Color auxiliary;
    private final Color truncatedBackground;
    private final Color disabledBackground;
    private final Color disabledForeground;
    private final Color dotOuterSelected;

    /**
     * Each color is looked up by its theme key exactly once and kept in a final field. Later calls
     * read only these fields and do no further lookups.
     */
    protected AbstractGraphColors(@NotNull ColorLookup colors) {
        this.text = colors.getColor("graph.text");
        this.headArrow = colors.getColor("graph.headarrow");
        this.aheadBehind = colors.getColor("graph.aheadBehindForeground");
        this.auxiliary = colors.getColor("graph.auxiliaryForeground");
        this.signed = colors.getColor("graph.signed");
        this.notes = colors.getColor("graph.notes");
        this.truncatedBackground = colors.getColor("graph.truncatedBackground");
        this.disabledBackground = colors.getColor("graph.disabledBackground");
        this.disabledForeground = colors.getColor("graph.disabledForeground");
        this.dotOuterSelected = colors.getColor("graph.dotOuterSelected");
    }

    protected abstract void drawRows(GraphEdge graphEdge, List rows, boolean currentVisible, EdgeStyle gc);

    @Override
    public final void paintRows(GraphEdge graphEdge, List rows, boolean selected, boolean focused, EdgeStyle gc) {
        // The selected flag is what drawRows receives as currentVisible. The disabled foreground
        // is set on gc only after drawRows returns, so it affects whatever is drawn with gc
        // afterwards, not the rows just drawn.
        drawRows(graphEdge, rows, selected, gc);

        if (!focused) {
            gc.setColor(this.disabledForeground);
        }

    }

    @Override
    public final @NotNull CommitList getStyle(@NotNull CommitLabelPainter painter, boolean selected, boolean hasFocus) {
        // Without focus, selection is ignored and every node gets the single disabled foreground
        // color.
        if (!hasFocus) {
            return CommitList.of(this.disabledForeground);
        } else {
            return this.getNodeStyle(painter, selected);
        }
    }

    protected abstract @NotNull Color colorFor(@NotNull ChangeInfo changeInfo);

    @Override
    public final @NotNull Color getColor(@NotNull CommitLabelPainter painter, @NotNull ChangeInfo changeInfo, boolean hasFocus) {
        // An unfocused view gets the disabled background for every change, and colorFor is not
        // called.
        if (!hasFocus) {
            return this.disabledBackground;
        } else {
            return this.colorFor(changeInfo);
        }
    }

    @Override
    public @Nullable Color getBorderColor(@NotNull ChangeInfo changeInfo, @Nullable ChangeInfo other, boolean hasFocus) {
        // Null means no border in this base class. It is not final, so subclasses may return a
        // color.
        return null;
    }

    @Override
    public @Nullable Color getHighlightColor(@NotNull CommitLabelPainter painter, boolean hasFocus) {
        return null;
    }

    @Override
    public final @NotNull Color getTextColor(@NotNull CommitLabelPainter painter, boolean hasFocus) {
        return hasFocus ? this.text : this.disabledForeground;
    }

    @Override
    public final @NotNull Color getArrowColor(boolean hasFocus) {
        return hasFocus ? this.headArrow : this.disabledForeground;
    }

    @Override
    public final @NotNull Color getTruncatedBackground() {
        return this.truncatedBackground;
    }

    @Override
    public @NotNull Color getAheadBehindColor() {
        return this.aheadBehind;
    }

    @Override
    public @NotNull Color getSignedColor() {
        return this.signed;
    }

    @Override
    public @NotNull Color getNotesColor() {
        return this.notes;
    }

    /**
     * A selected node always gets the selected dot color. Unless a subclass overrides
     * getDefaultNodeStyle, an unselected node gets that same color too.
     */
    protected CommitList getNodeStyle(@NotNull CommitLabelPainter painter, boolean selected) {
        if (selected) {
            return CommitList.of(this.dotOuterSelected);
        } else {
            return this.getDefaultNodeStyle(painter);
        }
    }

    protected @NotNull CommitList getDefaultNodeStyle(@NotNull CommitLabelPainter painter) {
        return CommitList.of(this.dotOuterSelected);
    }
}
