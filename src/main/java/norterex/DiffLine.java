package norterex;

/** The kind of a line of the changes view: a line of the text, or an extra line (gap, annotation). */
public enum DiffLine {
    text,
    meta
}
