package norterex;

/** Options of a message dialog. */
public enum DialogOption {
    /** The details are shown only after pressing "Further Information". */
    dialogFutherInformation
}
