package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractGraphStyle2 extends BaseGraphStyle implements ColorScheme3 {
    private final RefColorProvider colors;
    private final boolean strongLine;

    protected AbstractGraphStyle2(@NotNull RefColorProvider colors, @NotNull ColorLookup lookup) {
        super(lookup);
        this.colors = colors;
        this.strongLine = new StrongLineCondition(lookup).isStrongLine();
    }

    @Override
    @NotNull
    public TextStyle getShape(@NotNull CommitLabelPainter painter) {
        TextStyle textStyle;
        TextStyle textStyle2;
        CommitEntry commit = (CommitEntry) painter.getCommit();
        TrackingState trackingState = commit.getTrackingState();
        boolean isPushableRef = commit.getRefKind() == RefKind.pushable;
        boolean isTracked = trackingState != null && trackingState != TrackingState.NONE;
        if (isPushableRef && isTracked) {
            if (!this.strongLine) {
                textStyle2 = TextStyle.bold;
            } else {
                textStyle2 = TextStyle.bigBold;
            }
            return textStyle2;
        } else if (isPushableRef) {
            TextStyle textStyle3 = TextStyle.bold;
            return textStyle3;
        } else if (isTracked) {
            if (!this.strongLine) {
                textStyle = TextStyle.normal;
            } else {
                textStyle = TextStyle.big;
            }
            return textStyle;
        } else {
            TextStyle textStyle4 = TextStyle.normal;
            return textStyle4;
        }
    }

    @Override
    @NotNull
    public Color getRefColor(@NotNull ChangeInfo changeInfo) {
        Color refColor = this.colors.colorFor(changeInfo);
        return refColor;
    }

    @Override
    @NotNull
    public CommitList getBackgroundStyle(@NotNull CommitLabelPainter painter) {
        CommitList defaultStyle = this.base.getBaseStyle();
        return defaultStyle;
    }

    @Override
    @NotNull
    public Color getDefaultColor() {
        Color defaultColor = this.colors.getDefaultColor();
        return defaultColor;
    }

    @Override
    @Nullable
    public Color getHighlightColor(@NotNull CommitLabelPainter painter, boolean z) {
        return null;
    }
}
