package norterex;

/** The part a button plays in a dialog's button bar. */
public enum ButtonRole {
    /** Confirms; the default button. */
    AFFIRMATION,
    /** Confirms something that can't be undone; never the default button. */
    AFFIRMATION_DANGEROUS,
    CANCEL
}
