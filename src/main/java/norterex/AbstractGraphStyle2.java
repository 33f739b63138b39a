/*
 * Supplies node shapes and colours for the commit graph by combining a ref colour provider with a
 * strong-line setting. The strong-line flag is evaluated once in the constructor, so setting
 * changes only reach instances created afterwards. Shapes depend on that flag and on the commit's
 * ref kind and tracking state, while colours come from the provider.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractGraphStyle2 extends ColorSchemeBase implements ColorScheme3 {
    private final RefColorProvider refColors;
    private final boolean strongLine;

    protected AbstractGraphStyle2(@NotNull RefColorProvider colors, @NotNull ColorLookup lookup) {
        super(lookup);
        this.refColors = colors;
        this.strongLine = new StrongLineCondition(lookup).isStrongLine();
    }

    @Override
    @NotNull
    public NodeShape getShape(@NotNull CommitLabelPainter painter) {
        // Outcome by case: pushable and tracked gives bold, or bigBold with strong lines; pushable
        // alone is always bold; tracked alone gives normal, or big with strong lines; neither
        // gives normal. A null access value counts as untracked, the same as NONE.
        NodeShape textStyle;
        NodeShape textStyle2;
        CommitEntry commit = (CommitEntry) painter.getCommit();
        BranchStatus trackingState = commit.getAccess();
        boolean isPushableRef = commit.getRefKind() == NodeKind.pushable;
        boolean isTracked = trackingState != null && trackingState != BranchStatus.NONE;
        if (isPushableRef && isTracked) {
            if (!this.strongLine) {
                textStyle2 = NodeShape.bold;
            } else {
                textStyle2 = NodeShape.bigBold;
            }
            return textStyle2;
        } else if (isPushableRef) {
            return NodeShape.bold;
        } else if (isTracked) {
            if (!this.strongLine) {
                textStyle = NodeShape.normal;
            } else {
                textStyle = NodeShape.big;
            }
            return textStyle;
        } else {
            return NodeShape.normal;
        }
    }

    @Override
    @NotNull
    public Color colorFor(@NotNull ChangeInfo changeInfo) {
        return this.refColors.colorFor(changeInfo);
    }

    @Override
    @NotNull
    public CommitList getDefaultNodeStyle(@NotNull CommitLabelPainter painter) {
        return super.getDefaultNodeStyle(painter);
    }

    @Override
    @NotNull
    public Color getDefaultColor() {
        return this.refColors.getBorderColor();
    }

    /**
     * Always returns null, so this scheme contributes no highlight colour.
     */
    @Override
    @Nullable
    public Color getHighlightColor(@NotNull CommitLabelPainter painter, boolean z) {
        return null;
    }
}
