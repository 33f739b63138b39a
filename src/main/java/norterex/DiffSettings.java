package norterex;

/** An on/off setting of a changes view. */
public final class DiffSettings {
    private volatile boolean value;

    public DiffSettings(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
