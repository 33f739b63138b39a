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
            NodeShape textStyle3 = NodeShape.bold;
            return textStyle3;
        } else if (isTracked) {
            if (!this.strongLine) {
                textStyle = NodeShape.normal;
            } else {
                textStyle = NodeShape.big;
            }
            return textStyle;
        } else {
            NodeShape textStyle4 = NodeShape.normal;
            return textStyle4;
        }
    }

    @Override
    @NotNull
    public Color colorFor(@NotNull ChangeInfo changeInfo) {
        Color refColor = this.refColors.colorFor(changeInfo);
        return refColor;
    }

    @Override
    @NotNull
    public CommitList getDefaultNodeStyle(@NotNull CommitLabelPainter painter) {
        CommitList defaultStyle = super.getDefaultNodeStyle(painter);
        return defaultStyle;
    }

    @Override
    @NotNull
    public Color getDefaultColor() {
        Color defaultColor = this.refColors.getBorderColor();
        return defaultColor;
    }

    @Override
    @Nullable
    public Color getHighlightColor(@NotNull CommitLabelPainter painter, boolean z) {
        return null;
    }
}
