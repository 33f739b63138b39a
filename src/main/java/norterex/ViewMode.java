package norterex;

/** The part of a view that gets the focus when the view is shown. */
public enum ViewMode {
    graph
}
