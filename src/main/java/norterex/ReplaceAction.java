/*
 * Checkable toggle for ignoring whitespace. The constructor sets the check mark from the session's
 * option, and execute flips that option, updates the mark and compares again.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** Ignore Whitespace: turns the session's whitespace option over (its compare options are replaced) and compares again. */
final class ReplaceAction extends Action2 {
    @NotNull
    private final ViewSession session;
    @NotNull
    private final Runnable recompare;

    ReplaceAction(@NotNull ViewSession session, @NotNull Runnable recompare) {
        super(WhitespaceActionFactory.ignoreWhitespace());
        this.session = session;
        this.recompare = recompare;
        setCheckable(true);
        setChecked(session.getIgnoreWhitespaceOption().getValue());
    }

    @Override
    protected void execute() {
        // The new value is derived from the session's option, not from the check mark, so the
        // option decides.
        final boolean ignore = !session.getIgnoreWhitespaceOption().getValue();
        session.getIgnoreWhitespaceOption().setIgnoreWhitespace(ignore);
        setChecked(ignore);
        recompare.run();
    }
}
