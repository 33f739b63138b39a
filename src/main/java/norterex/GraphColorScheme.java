package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

public final class GraphColorScheme extends BaseColorScheme {
    public GraphColorScheme(@NotNull ColorLookup colorLookup) {
        super(colorLookup);
    }

    public CommitList getBisectGoodStyle() {
        return CommitList.of(lookup.getColor("graph.dot.bisectGood"));
    }

    public CommitList getBisectBadStyle() {
        return CommitList.of(lookup.getColor("graph.dot.bisectBad"));
    }

    /** The nodes' style for commits without a bisect mark while bisecting. */
    public CommitList getDefaultStyle() {
        return CommitList.of(lookup.getColor("graph.dot.default"));
    }

    public Color getAnchorColor() {
        return lookup.getColor("graph.dot.anchor");
    }

    public Color getCommonColor() {
        return lookup.getColor("graph.connector.common");
    }

    public Color getAheadColor() {
        return lookup.getColor("graph.connector.ahead");
    }

    public Color getBehindColor() {
        return lookup.getColor("graph.connector.behind");
    }

    public Color getAuxiliaryColor() {
        return lookup.getColor("graph.connector.auxiliary");
    }

    public Color getIndexModifiedColor() {
        return lookup.getColor("graph.dot.wtIndexModified");
    }

    public Color getIndexUnmodifiedColor() {
        return lookup.getColor("graph.dot.wtIndexUnmodified");
    }

    public Color getIndexNotEvaluatedColor() {
        return lookup.getColor("graph.dot.wtIndexNotYetEvaluated");
    }

    /** The line of a commit that no coloured lane gives a colour. */
    public CommitList getFallbackStyle() {
        return getHeadColor();
    }

    /** The lines of highlighted commits. */
    public CommitList getPrimaryStyle() {
        return CommitList.of(lookup.getColor("graph.connectorSelected"));
    }

    /** The lines of commits outside a highlight. */
    public CommitList getSecondaryStyle() {
        return CommitList.of(lookup.getColor("graph.disabledForeground"));
    }

    /** AbstractGraphStyle's name for the lines outside a highlight. */
    public CommitList getNormal() {
        return getSecondaryStyle();
    }

    /** AbstractGraphStyle's name for the lines of highlighted commits. */
    public CommitList getSelected() {
        return getPrimaryStyle();
    }

    /** The dot of a merge commit when merge commits are shown gray. */
    public Color getGrayColor() {
        return lookup.getColor("graph.disabledForeground");
    }

    /** The dot of a commit outside a highlight. */
    public Color getInactiveColor() {
        return lookup.getColor("graph.disabledForeground");
    }
}
