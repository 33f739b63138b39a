/*
 * Task adapter used as the consent dialog's callback: running it calls the confirm action, and
 * cancelling it calls the cancel action.
 */
package norterex;

class ConsentHandler extends Task {
    final Runnable confirmAction;
    final Runnable cancelAction;

    ConsentHandler(Runnable runnable, Runnable runnable2) {
        super();
        confirmAction = runnable;
        cancelAction = runnable2;
    }

    @Override
    protected void run() {
        confirmAction.run();
    }

    @Override
    protected void onCancel() {
        cancelAction.run();
    }
}
