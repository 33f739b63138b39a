package norterex;

/** The kind of a ref selection of the history graph; the callers only ever ask for the default one. */
public enum Mode {
    DEFAULT
}
