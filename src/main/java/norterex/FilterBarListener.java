package norterex;

/** Told by a filter bar of the log view (the author filter) that it reset or changed the filter. */
public interface FilterBarListener {
    /** The filter was reset; {@code full} also clears the filter text. */
    void reset(boolean full);

    void update();
}
