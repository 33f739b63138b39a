package norterex;

/** How a line index relates to a highlighted range: inside it, at its start, or just before its end. */
public enum HighlightMode {
    at,
    before,
    after
}
