package norterex;

/** How a table paints its rows: the space around a row's icon and text. */
public final class TableStyle {
    private static final int PADDING = 3;
    private static final int ICON_GAP = 4;

    public int getPadding() {
        return PADDING;
    }

    public int getIconGap() {
        return ICON_GAP;
    }
}
