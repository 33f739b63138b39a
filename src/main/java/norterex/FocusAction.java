package norterex;

/** Where the focus goes after a change was taken into another pane. */
public enum FocusAction {
    /** Stays where it is. */
    STAY,
    /** Moves to the next change of the focused pane. */
    FOCUS_NEXT_CHANGE,
    /** Moves to the pane that was changed. */
    FOCUS_CHANGED_EDITOR
}
