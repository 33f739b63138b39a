package norterex;

/** The keys of the per-repository properties (ConversationRef.getStoredProps), kept in the repository's git config. */
final class PropertyKeys {
    /** The remembered answer of the check-out prompt for a tag or commit (CheckoutSelection's form). */
    static final String REMOTE_OVERRIDE = "norterex.checkout";

    private PropertyKeys() {
    }
}
