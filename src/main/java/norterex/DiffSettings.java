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

    /** The setting's value, under the name the compare window's toggle actions read it by. */
    public boolean isIgnoreWhitespace() {
        return value;
    }

    public void setIgnoreWhitespace(boolean value) {
        this.value = value;
    }
}
