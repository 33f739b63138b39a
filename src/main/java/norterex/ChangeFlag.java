package norterex;

/**
 * Remembers whether something was reported.
 */
public final class ChangeFlag {
    private boolean set;

    public void invoke(boolean value) {
        set |= value;
    }

    public boolean isSet() {
        return set;
    }
}
