package norterex;

/**
 * A boolean that a callee can set for its caller.
 */
final class Flag {
    private boolean value;

    boolean getValue() {
        return value;
    }

    boolean isSet() {
        return value;
    }

    void set(boolean value) {
        this.value = value;
    }
}
