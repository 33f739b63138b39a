package norterex;

/** Where across its control a notification popup is put. */
public enum PopupAnchor {
    /** Centred across the control. */
    DEFAULT
}
