package norterex;

/** The changes view's Ignore Case Changes: a compare option of the session, after which the view compares again. */
final class CompareOptionsAction extends Action2 {
    private final ViewSession session;
    private final Runnable after;

    CompareOptionsAction(ViewSession session, Runnable after) {
        this.session = session;
        this.after = after;
        setCheckable(true);
        setChecked(session.getIgnoreCaseOption().getValue());
    }

    @Override
    protected void execute() {
        final DiffSettings option = session.getIgnoreCaseOption();
        option.setIgnoreWhitespace(!option.getValue());
        setChecked(option.getValue());
        after.run();
    }
}
