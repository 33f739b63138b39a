package norterex;

/** Where the ref an action runs on was selected: a branch in the graph, a row of a refs pane, a commit's details. */
public enum RefMode {
    GRAPH,
    LIST,
    DETAIL
}
