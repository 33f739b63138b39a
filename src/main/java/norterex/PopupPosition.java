package norterex;

/** Where over its control a notification popup is shown. */
public enum PopupPosition {
    TOP_HALF,
    BOTTOM_HALF
}
