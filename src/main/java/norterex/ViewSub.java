package norterex;

/** The part of a mode's view that gets the focus when the standard window switches to it. */
public enum ViewSub {
    wtFiles,
    commit,
    graph,
    graphFiles,
    branches
}
