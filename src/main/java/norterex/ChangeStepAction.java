/*
 * Runs the view's next or previous navigation, chosen once by the constructor flag, and beeps when
 * the view reports no change left that way.
 */
package norterex;

/** Next Change / Previous Change of a changes view. */
final class ChangeStepAction extends Action2 {
    private final ChangesViewBase view;
    private final boolean next;

    ChangeStepAction(ChangesViewBase view, boolean next) {
        super(next ? ChangeStepTexts.nextChangeTitle() : ChangeStepTexts.previousChangeTitle());
        this.view = view;
        this.next = next;
    }

    @Override
    protected void execute() {
        if (!(next ? view.navigateNext(true) : view.navigatePrevious(true))) {
            Cleanup.beep();
        }
    }
}
