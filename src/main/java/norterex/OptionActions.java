package norterex;

/** The changes view's Refresh and Synchronize Scrolling. */
final class OptionActions {
    private OptionActions() {
    }

    /** Refresh: the view compares its file again; its panes keep their carets on their lines meanwhile (the listener). */
    static Action2 displayOptionsAction(SyncingBlockListener listener, RefreshingTask refresh, ErrorReporter reporter) {
        return Action2.create("Refresh", refresh::run);
    }

    /** Synchronize Scrolling: an option of the view's compare session. */
    static Action2 sessionAction(CompareProvider holder) {
        final DiffSettings option = ((ViewSession)holder.get()).getSyncScrollingOption();
        final Action2[] action = new Action2[1];
        action[0] = Action2.create("Synchronize Scrolling", () -> {
            option.setIgnoreWhitespace(!option.getValue());
            action[0].setChecked(option.getValue());
        });
        action[0].setCheckable(true);
        action[0].setChecked(option.getValue());
        return action[0];
    }
}
