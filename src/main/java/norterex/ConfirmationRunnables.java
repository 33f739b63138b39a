/*
 * Adapts a pair of runnables to a Task: run calls the confirm action, and onCancel calls the
 * cancel action.
 */
package norterex;

class ConfirmationRunnables extends Task {
  final Runnable confirmAction;
  final Runnable cancelAction;

  ConfirmationRunnables(final Runnable confirmAction, final Runnable cancelAction) {
    this.confirmAction = confirmAction;
    this.cancelAction = cancelAction;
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
